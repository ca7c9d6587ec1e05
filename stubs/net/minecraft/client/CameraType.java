// Stand-in for Minecraft 1.20.1's net.minecraft.client.CameraType (plain host stand-in, not the real class).
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true, false),
    THIRD_PERSON_BACK(false, false),
    THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;
    private final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }

    public boolean m_90612_() { return firstPerson; }
    public boolean isFirstPerson() { return m_90612_(); }

}
