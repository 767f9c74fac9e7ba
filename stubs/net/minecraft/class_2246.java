// Stand-in for Minecraft 1.20.1's Blocks (class_2246): each field the mod reads is a distinct
// block registered under its own id; field_10124 is air. Written for this project's build and
// start; not Mojang's code, and the ids are the field names, not the game's block names.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10013 = register("field_10013");
    public static final class_2248 field_10021 = register("field_10021");
    public static final class_2248 field_10080 = register("field_10080");
    public static final class_2248 field_10081 = register("field_10081");
    public static final class_2248 field_10090 = register("field_10090");
    public static final class_2248 field_10092 = register("field_10092");
    public static final class_2248 field_10102 = register("field_10102");
    public static final class_2248 field_10104 = register("field_10104");
    public static final class_2248 field_10114 = register("field_10114");
    public static final class_2248 field_10115 = register("field_10115");
    /**
     * Only this field gets the game's own id, minecraft:air.
     */
    public static final class_2248 field_10124 = register("air");
    public static final class_2248 field_10161 = register("field_10161");
    public static final class_2248 field_10171 = register("field_10171");
    public static final class_2248 field_10212 = register("field_10212");
    public static final class_2248 field_10213 = register("field_10213");
    public static final class_2248 field_10219 = register("field_10219");
    public static final class_2248 field_10247 = register("field_10247");
    public static final class_2248 field_10253 = register("field_10253");
    public static final class_2248 field_10255 = register("field_10255");
    public static final class_2248 field_10261 = register("field_10261");
    public static final class_2248 field_10266 = register("field_10266");
    public static final class_2248 field_10286 = register("field_10286");
    public static final class_2248 field_10293 = register("field_10293");
    public static final class_2248 field_10340 = register("field_10340");
    public static final class_2248 field_10359 = register("field_10359");
    public static final class_2248 field_10362 = register("field_10362");
    public static final class_2248 field_10418 = register("field_10418");
    public static final class_2248 field_10442 = register("field_10442");
    public static final class_2248 field_10445 = register("field_10445");
    public static final class_2248 field_10462 = register("field_10462");
    public static final class_2248 field_10471 = register("field_10471");
    public static final class_2248 field_10474 = register("field_10474");
    public static final class_2248 field_10503 = register("field_10503");
    public static final class_2248 field_10505 = register("field_10505");
    public static final class_2248 field_10508 = register("field_10508");
    public static final class_2248 field_10515 = register("field_10515");
    public static final class_2248 field_10528 = register("field_10528");
    public static final class_2248 field_10540 = register("field_10540");
    public static final class_2248 field_10541 = register("field_10541");
    public static final class_2248 field_10545 = register("field_10545");
    public static final class_2248 field_10566 = register("field_10566");
    public static final class_2248 field_10571 = register("field_10571");
    public static final class_2248 field_10609 = register("field_10609");
    public static final class_2248 field_16328 = register("field_16328");
    public static final class_2248 field_17563 = register("field_17563");
    public static final class_2248 field_20422 = register("field_20422");
    public static final class_2248 field_21212 = register("field_21212");
    public static final class_2248 field_22090 = register("field_22090");
    public static final class_2248 field_22091 = register("field_22091");
    public static final class_2248 field_22109 = register("field_22109");
    public static final class_2248 field_23077 = register("field_23077");
    public static final class_2248 field_23869 = register("field_23869");
    public static final class_2248 field_27120 = register("field_27120");
    public static final class_2248 field_27165 = register("field_27165");
    public static final class_2248 field_28681 = register("field_28681");
    public static final class_2248 field_28685 = register("field_28685");
    public static final class_2248 field_28888 = register("field_28888");
    public static final class_2248 field_9987 = register("field_9987");

    private class_2246() {
    }

    /**
     * Each block is built from its id alone, without the settings such as hardness and sound that
     * the game's block constructor takes.
     */
    private static class_2248 register(String path) {
        class_2960 id = new class_2960("minecraft", path);
        return class_7923.field_41175.register(id, new class_2248(id));
    }
}
