/*
 * Ear choices, each with a display name that Configuration saves and matches in preferences.
 */
package app.lorranor.mobile.lorranor.common;

public enum EarType {
    BOTH("Both"), LEFT("Left"), RIGHT("Right"), NONE("None");

    private final String name;

    EarType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
