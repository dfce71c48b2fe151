package com.priralin.sdk;

/**
 * An error reported by the SDK through {@link com.priralin.sdk.base.MirageActivity#onError(COAError)}.
 * Errors raised by the engine come with its numeric code, which is mapped to a {@link Type}.
 */
public class COAError {

    /**
     * Kind of error. Each type carries the engine's code for it; any code without a type of its
     * own is UNKNOWN.
     */
    public enum Type {
        UNKNOWN(0),
        SDK_NOT_INITIALIZED(1),
        EXPERIENCE_NOT_FOUND(2),
        EXPERIENCE_COULD_NOT_BE_DOWNLOADED(3);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * A linear scan over the four constants; any unmatched code, negative ones included, gives
         * UNKNOWN rather than an exception.
         */
        static Type fromCode(int code) {
            for (Type type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private final Type type;
    private final String description;

    public COAError(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * For engine codes: code 2 becomes EXPERIENCE_NOT_FOUND, and a code such as 7 becomes UNKNOWN.
     */
    public COAError(int code, String description) {
        this(Type.fromCode(code), description);
    }

    public Type getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
