/*
 * Key material of one parameter set: whether it is private, and the parameters it belongs to.
 */
package keys;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public abstract class KeyParameters extends AsymmetricKeyParameter {
    public final Object parameters;

    public KeyParameters(boolean isPrivate, Object parameters) {
        super(isPrivate);
        this.parameters = parameters;
    }
}
