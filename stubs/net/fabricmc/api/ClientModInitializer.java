// Stand-in for Fabric Loader's ClientModInitializer ("client" entrypoint); not Fabric's code.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
