package net.galveza.factum.classicachievement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Manages the tab bar of the achievement screen: one tab per root advancement, with
 * click and keyboard selection and horizontal scrolling when the row overflows its area.
 */
@Environment(EnvType.CLIENT)
public class TabManager {
    
    /**
     * Represents a single tab in the tab bar.
     */
    @Environment(EnvType.CLIENT)
    public static class Tab {
        private final AdvancementNode advancement;
        private final class_2561 title;
        private final class_1799 icon;
        private int completedCount;
        private int totalCount;
        
        /**
         * Progress starts at 0/0 until setProgress is called, and the tooltip treats a zero total
         * as having no progress line.
         */
        public Tab(AdvancementNode advancement, class_2561 title, class_1799 icon) {
            this.advancement = advancement;
            this.title = title;
            this.icon = icon;
            this.completedCount = 0;
            this.totalCount = 0;
        }
        
        public AdvancementNode getAdvancement() {
            return advancement;
        }
        
        public class_2561 getTitle() {
            return title;
        }
        
        public class_1799 getIcon() {
            return icon;
        }
        
        public void setProgress(int completed, int total) {
            this.completedCount = completed;
            this.totalCount = total;
        }
        
        public int getCompletedCount() {
            return completedCount;
        }
        
        public int getTotalCount() {
            return totalCount;
        }
        
        /**
         * Gives a fraction from 0 to 1 while completed does not exceed total. A zero total returns
         * 0 instead of dividing by zero.
         */
        public float getProgressPercent() {
            return totalCount > 0 ? (float) completedCount / totalCount : 0;
        }
    }
    
    private static final class_2960 ACHIEVEMENT_BG = 
        new class_2960("minecraft", "textures/gui/achievement/achievement_background.png");
    
    private final List<Tab> tabs = new ArrayList<>();
    private int currentIndex = 0;
    private int targetIndex = 0;
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;
    private Consumer<Integer> onTabChanged;

    // Screen-absolute [left, right) horizontal region the tab bar is centered in. Defaults to the
    // full width when no area has been set.
    private int areaLeft = 0;
    private int areaRight = Integer.MAX_VALUE; // "unbounded right" sentinel, resolved lazily
    /** Screen width the area was declared in; used to collapse a degenerate area to full width. */
    private int areaScreenWidth = 0;

    // Tab dimensions
    private static final int TAB_WIDTH = 26;
    private static final int TAB_HEIGHT = 26;
    private static final int TAB_SPACING = 4;
    private static final int TAB_Y_OFFSET = 8;
    
    // Lerp speed
    private static final float LERP_SPEED = 0.3f;
    private static final float SCROLL_LERP_SPEED = 0.25f;
    
    /**
     * Declare the horizontal band the tab bar is centered in. {@code left}/{@code right} are a
     * viewport [left,right) in screen-absolute space; {@code screenWidth} is the GUI width used
     * when the area is narrower than a single tab and as the upper bound of the right edge.
     */
    public void setArea(int left, int right, int screenWidth) {
        this.areaScreenWidth = Math.max(0, screenWidth);
        // A band narrower than one 26px tab could show nothing, so the whole screen width is used
        // instead. For example, left 100 and right 120 is only 20 wide.
        if (right - left < TAB_WIDTH) {
            // Too narrow for even one tab: fall back to the full width.
            this.areaLeft = 0;
            this.areaRight = this.areaScreenWidth;
        } else {
            // Clamp a valid area into the screen.
            this.areaLeft = Math.max(0, left);
            // A non-positive screenWidth leaves the right edge as given rather than clamping it to
            // zero.
            this.areaRight = Math.min(right, this.areaScreenWidth > 0 ? this.areaScreenWidth : right);
        }
    }

    /** Left edge of the tab-centering region (screen-absolute). */
    private int areaLeft() {
        return this.areaLeft;
    }

    /** Right (exclusive) edge of the tab-centering region (screen-absolute); unbounded → window width. */
    private int areaRight(int screenWidth) {
        // Until setArea runs, the sentinel stays in place, so the band follows whatever width each
        // caller passes in.
        return this.areaRight == Integer.MAX_VALUE ? screenWidth : this.areaRight;
    }

    /** Width of the tab-centering region. */
    private int areaWidth(int screenWidth) {
        // Floored at zero, so a right edge left of the left edge reads as an empty band rather
        // than a negative one.
        return Math.max(0, areaRight(screenWidth) - areaLeft());
    }
    
    /**
     * Adds a new tab.
     */
    public void addTab(AdvancementNode advancement, class_2561 title, class_1799 icon) {
        tabs.add(new Tab(advancement, title, icon));
    }
    
    /**
     * Clears all tabs.
     */
    public void clear() {
        tabs.clear();
        currentIndex = 0;
        targetIndex = 0;
        scrollOffset = 0;
        targetScrollOffset = 0;
    }
    
    /**
     * Sets the callback for when the active tab changes.
     */
    public void setOnTabChanged(Consumer<Integer> callback) {
        this.onTabChanged = callback;
    }
    
    /**
     * Gets the current tab index.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }
    
    /**
     * Gets the current tab.
     */
    public Tab getCurrentTab() {
        if (tabs.isEmpty()) return null;
        return tabs.get(currentIndex);
    }
    
    /**
     * Gets the number of tabs.
     */
    public int getTabCount() {
        return tabs.size();
    }
    
    /**
     * Gets a tab by index.
     */
    public Tab getTab(int index) {
        if (index >= 0 && index < tabs.size()) {
            return tabs.get(index);
        }
        return null;
    }
    
    /**
     * Sets the current tab.
     */
    public void setCurrentTab(int index) {
        if (tabs.isEmpty()) return;
        
        int newIndex = class_3532.method_15340(index, 0, tabs.size() - 1);
        // The callback fires only on a real change. Reselecting the current tab does not notify.
        if (newIndex != currentIndex) {
            this.currentIndex = newIndex;
            this.targetIndex = newIndex;
            if (onTabChanged != null) {
                onTabChanged.accept(currentIndex);
            }
        }
    }
    
    /**
     * Moves to the next tab.
     */
    public void nextTab() {
        if (tabs.isEmpty()) return;
        // Wraps from the last tab to the first.
        int newIndex = (currentIndex + 1) % tabs.size();
        setCurrentTab(newIndex);
    }
    
    /**
     * Moves to the previous tab.
     */
    public void previousTab() {
        if (tabs.isEmpty()) return;
        // Adding size first keeps the operand non-negative, since Java's % keeps the dividend's
        // sign. From tab 0 of 5 this gives (0-1+5)%5 = 4.
        int newIndex = (currentIndex - 1 + tabs.size()) % tabs.size();
        setCurrentTab(newIndex);
    }
    
    /**
     * Called each tick for animations.
     */
    public void tick() {
        // Snaps to the target once within 0.01, so the easing settles exactly instead of
        // approaching it forever.
        if (Math.abs(targetScrollOffset - scrollOffset) > 0.01f) {
            scrollOffset = class_3532.method_16439(SCROLL_LERP_SPEED, scrollOffset, targetScrollOffset);
        } else {
            scrollOffset = targetScrollOffset;
        }
    }
    
    /**
     * Screen-absolute left edge of the tab row. Centered inside the [areaLeft,areaRight) band when
     * the row fits, otherwise left-anchored and shifted by the scroll offset.
     */
    private int computeStartX(int screenWidth) {
        int totalWidth = getTotalWidth();
        int available = areaWidth(screenWidth);

        // Example: a band from 0 to 200 with five tabs (146 wide) starts the row at 0 +
        // (200-146)/2 = 27.
        if (totalWidth <= available) {
            // Everything fits — center the row in the viewport band
            return areaLeft() + (available - totalWidth) / 2;
        } else {
            // Row is wider than the band — left-anchor and shift with scroll (shows from the left)
            return areaLeft() - Math.round(scrollOffset);
        }
    }

    /**
     * Returns true only when a tab was hit, so any other click is left to the caller.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int screenWidth) {
        // Only the primary button selects.
        if (tabs.isEmpty() || button != 0) return false;
        // Clicks outside the band are ignored, so tabs scrolled out of view and clipped away
        // cannot be selected.
        if (mouseX < areaLeft() || mouseX >= areaRight(screenWidth)) return false;

        int startX = computeStartX(screenWidth);
        int y = TAB_Y_OFFSET;

        for (int i = 0; i < tabs.size(); i++) {
            int tabX = startX + i * (TAB_WIDTH + TAB_SPACING);
            
            if (mouseX >= tabX && mouseX < tabX + TAB_WIDTH &&
                mouseY >= y && mouseY < y + TAB_HEIGHT) {
                setCurrentTab(i);
                // Re-aims the scroll at the newly selected tab.
                updateScrollTarget(screenWidth);
                return true;
            }
        }
        return false;
    }
    
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return false;
    }
    
    /**
     * Q/Left and E/Right wrap around the ends. Any other key is left to the caller.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers, int screenWidth) {
        if (tabs.isEmpty()) return false;
        
        switch (keyCode) {
            case 81: // Q
            case 263: // LEFT
                previousTab();
                updateScrollTarget(screenWidth);
                return true;
            case 69: // E
            case 262: // RIGHT
                nextTab();
                updateScrollTarget(screenWidth);
                return true;
        }
        return false;
    }
    
    /**
     * Renders the tab bar.
     */
    public void render(class_332 graphics, int screenWidth, int mouseX, int mouseY) {
        if (tabs.isEmpty()) return;

        // Recomputed every frame, so a resize or an area change re-clamps the scroll target before
        // layout.
        updateScrollTarget(screenWidth);

        int startX = computeStartX(screenWidth);
        int y = TAB_Y_OFFSET;

        // Viewport band [left,right) for hover, scissor, and cull (screen-absolute).
        int left = areaLeft();
        int right = areaRight(screenWidth);
        boolean overflow = getTotalWidth() > areaWidth(screenWidth);
        boolean mouseInArea = mouseX >= left && mouseX < right;
        Tab hoveredTab = null;
        int hoveredX = 0;

        // Confine the row to the viewport band only when it overflows.
        if (overflow)
            graphics.method_44379(left, 0, right, y + TAB_HEIGHT + 2);
        // The try/finally releases the scissor even if drawing a tab throws.
        try {
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                int tabX = startX + i * (TAB_WIDTH + TAB_SPACING);

                // Cull tabs entirely outside the band (both orientations).
                if (tabX + TAB_WIDTH < left || tabX > right) continue;

                boolean isSelected = (i == currentIndex);
                // Hover only ever registers inside the band.
                boolean isHovered = mouseInArea && mouseX >= tabX && mouseX < tabX + TAB_WIDTH &&
                                   mouseY >= y && mouseY < y + TAB_HEIGHT;

                if (isHovered) { hoveredTab = tab; hoveredX = tabX; }
                renderTab(graphics, tabX, y, tab, isSelected);
            }
        } finally {
            // Only pop the scissor that was pushed.
            if (overflow) graphics.method_44380();
        }
        // The tooltip lies below the band, so it is drawn once the scissor is released.
        if (hoveredTab != null) renderTabTooltip(graphics, hoveredX, y, hoveredTab);
    }
    
    /**
     * Calculates total width of all tabs.
     */
    private int getTotalWidth() {
        if (tabs.isEmpty()) return 0;
        // Tabs plus the gaps between them. Five tabs are 5*26 + 4*4 = 146 pixels.
        return tabs.size() * TAB_WIDTH + (tabs.size() - 1) * TAB_SPACING;
    }
    
    /**
     * Renders a single tab.
     */
    private void renderTab(class_332 graphics, int x, int y, Tab tab, boolean selected) {
        graphics.method_51448().method_22903();

        // Determine UV offset based on selection state
        if (selected) {
            // Selected and unselected tabs use adjacent 26x26 cells of the 256x256 sheet, at u 0
            // and u 26 on the same row.
            graphics.method_25290(
                ACHIEVEMENT_BG,
                x, y,
                0.0F, 202.0F,
                TAB_WIDTH, TAB_HEIGHT,
                256, 256
            );
        } else {
            graphics.method_25290(
                ACHIEVEMENT_BG,
                x, y,
                26.0F, 202.0F,
                TAB_WIDTH, TAB_HEIGHT,
                256, 256
            );
        }

        // A 16px item icon centred in a 26px tab leaves (26-16)/2 = 5 pixels on each side.
        int iconX = x + 5;
        int iconY = y + 5;
        graphics.method_51427(tab.getIcon(), iconX, iconY);

        graphics.method_51448().method_22909();
    }

    /** Draws the tooltip of the hovered tab. */
    private void renderTabTooltip(class_332 graphics, int x, int y, Tab tab) {
        graphics.method_51448().method_22903();
        List<class_2561> tooltipLines = new ArrayList<>();
        tooltipLines.add(tab.getTitle());
        // Tabs with no counted total show only their title.
        if (tab.getTotalCount() > 0) {
            String progressStr = tab.getCompletedCount() + "/" + tab.getTotalCount();
            // Rounded to a whole percent, so 3/8 gives 37.5 and is shown as 38%.
            String percentStr = String.format("%.0f%%", tab.getProgressPercent() * 100);
            // §7 and §8 are legacy formatting codes that colour the count gray and the
            // percentage dark gray.
            tooltipLines.add(class_2561.method_43470("§7" + progressStr + " §8(" + percentStr + ")"));
        }
        graphics.method_51434(class_310.method_1551().field_1772,
            tooltipLines, x + TAB_WIDTH / 2, y + TAB_HEIGHT + 5);
        graphics.method_51448().method_22909();
    }
    
    private void updateScrollTarget(int screenWidth) {
        if (tabs.isEmpty()) return;
        
        int totalWidth = getTotalWidth();
        int available = areaWidth(screenWidth);
        
        // A row that fits is centred, so any leftover scroll is reset.
        if (totalWidth <= available) {
            targetScrollOffset = 0;
            return;
        }
        
        // Keep selected tab visible
        int currentTabX = currentIndex * (TAB_WIDTH + TAB_SPACING);
        int centerX = available / 2 - TAB_WIDTH / 2;
        // Aims to put the selected tab in the middle of the band. Example: with a band 100 wide
        // and ten tabs (296 wide), tab 5 sits at 150, so the target is 150 - (50-13) = 113.
        targetScrollOffset = currentTabX - centerX;
        // Held between 0 and totalWidth-available so the row never scrolls past either end. For
        // tab 9 in the example above, 270-37 = 233 is held at 196.
        targetScrollOffset = class_3532.method_15363(targetScrollOffset, 0, totalWidth - available);
    }
}
