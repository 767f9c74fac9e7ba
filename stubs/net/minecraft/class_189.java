// Stand-in for Minecraft 1.20.1's AdvancementFrame (class_189): task or challenge.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public enum class_189 {
    field_1254, field_1250
}
