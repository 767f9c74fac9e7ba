/*
 * Registers the achievement tracker HUD at client start, then hooks every screen initialization to
 * swap a class_457 screen for a LegacyAchievementScreen built from
 * client.method_1562().method_2869(). A RuntimeException or LinkageError from HUD registration is
 * only logged, so the screen hook is still registered.
 */
package net.galveza.factum.classicachievement;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_457;

@Environment(EnvType.CLIENT)
public class ClientEventHandler implements ClientModInitializer {

    /**
     * Set only while a swap runs, so screens initialized during it are left alone.
     */
    private boolean replacing = false;

    @Override
    public void onInitializeClient() {
        try {
            AdvancementTracker.registerHud();
        } catch (RuntimeException | LinkageError exception) {
            ClassicAchievementMod.LOGGER
                .warn("Could not register the achievement tracker HUD", exception);
        }

        ScreenEvents.AFTER_INIT
            .register((class_310 client, class_437 screen, int width,
                int height) -> {
                if (!(screen instanceof class_457)
                    || screen instanceof LegacyAchievementScreen || this.replacing) return;
                // Without this object there is nothing to build the replacement from, so the
                // original screen stays.
                if (client.method_1562() == null) return;
                this.replacing = true;
                try {
                    client.method_1507(
                        new LegacyAchievementScreen(client.method_1562().method_2869()));
                } catch (RuntimeException exception) {
                    ClassicAchievementMod.LOGGER
                        .error("Could not open the classic achievements screen", exception);
                    // If building fails, method_1507 is called with null rather than leaving the
                    // class_457 screen in place.
                    client.method_1507(null);
                } finally {
                    // Cleared in finally so one failure cannot disable all later swaps.
                    this.replacing = false;
                }
            });
    }
}
