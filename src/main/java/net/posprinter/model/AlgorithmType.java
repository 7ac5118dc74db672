/*
 * How a grey image becomes black and white dots: a fixed mid-grey threshold, or Floyd-Steinberg
 * error diffusion.
 */
package net.posprinter.model;

public enum AlgorithmType {
    Threshold,
    Dithering
}
