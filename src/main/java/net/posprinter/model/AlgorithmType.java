/*
 * How a grey image becomes black and white dots: a fixed mid-grey threshold.
 */
package net.posprinter.model;

public enum AlgorithmType {
    Threshold
}
