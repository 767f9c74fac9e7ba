// Stand-in for Fabric Loader's Version: the "version" string of a fabric.mod.json.
// Written for this project's build and start; not Fabric's code.
package net.fabricmc.loader.api;

public final class Version {
    private final String friendly;

    public Version(String friendly) {
        this.friendly = friendly;
    }

    public String getFriendlyString() {
        return friendly;
    }
}
