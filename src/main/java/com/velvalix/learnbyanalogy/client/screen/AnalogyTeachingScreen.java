/*
 * Draws a client screen for a teaching menu that has a list view and a detail view. The list view
 * shows one server-paged page of recipe search results, each with a teach button, and a locally
 * paged list of learned recipes, each with a view button. The detail view shows one learned
 * recipe's ingredient groups, and each group cycles through its candidate items once per 20 ticks.
 * Requests go out with ids from a shared counter, and the public apply methods accept only the
 * response for this container that matches the latest id or the selected selector. All drawing,
 * buttons and hit tests read positions from one LayoutSpec, chosen from the screen height, and
 * from a LearnedListGeometry derived from it.
 */
package com.velvalix.learnbyanalogy.client.screen;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.client.DynamicPreviewCandidatePolicy;
import com.velvalix.learnbyanalogy.client.LbaText;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.network.LearnedRecipeDetailRequestPacket;
import com.velvalix.learnbyanalogy.network.LearnedRecipeDetailResponsePacket;
import com.velvalix.learnbyanalogy.network.LearnedRecipeListRequestPacket;
import com.velvalix.learnbyanalogy.network.LearnedRecipeListResponsePacket;
import com.velvalix.learnbyanalogy.network.RecipeListResponsePacket;
import com.velvalix.learnbyanalogy.network.RecipeSearchRequestPacket;
import com.velvalix.learnbyanalogy.network.TeachRecipePacket;
import com.velvalix.learnbyanalogy.registry.ModNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The screen keeps its own copies of the last accepted search page and learned list, so switching
 * back from the detail view can rebuild the list widgets without waiting on the network.
 */
public class AnalogyTeachingScreen extends AbstractContainerScreen<AnalogyTeachingMenu> {
    private static final int PANEL_WIDTH = 320;
    private static final int VERTICAL_MARGIN = 6;
    private static final int TEXT_BROWN = 0xFF382514;
    private static final int TEXT_MUTED = 0xFF76563A;
    private static final int BORDER_BROWN = 0xFF8A6842;
    private static final int BUTTON_CREAM = 0xFFF4E4BC;
    private static final int BUTTON_HOVER = 0xFFFFEFCC;
    private static final int BUTTON_DISABLED = 0xFFDED1AF;
    private static final int BUTTON_DISABLED_TEXT = 0xFF8B725C;
    private static final int BUTTON_COLUMN_GAP = 4;
    private static final int ROW_CREAM = 0xBFF4E4BC;
    private static final int ROW_HOVER = 0xDFFFEFCC;
    /**
     * Shared by every instance and kept in insertion order. It records layout signatures that have
     * already been logged, and logLayout stops adding once it holds MAX_LAYOUT_SIGNATURES entries.
     * Access is guarded by synchronizing on the set itself.
     */
    private static final Set<String> LOGGED_LAYOUT_SIGNATURES = new LinkedHashSet<>();
    private static final int MAX_LAYOUT_SIGNATURES = 32;
    /**
     * Static, so ids keep rising across screen instances. It starts at 1, so a real id can never
     * equal the Long.MIN_VALUE sentinel that the latest-request fields start with.
     */
    private static final AtomicLong NEXT_CLIENT_REQUEST_ID = new AtomicLong(1L);
    /**
     * Incremented on every logCorrelation call, including calls past the limit, so after
     * MAX_CORRELATION_LOGS calls no further correlation lines are logged for the life of the
     * class.
     */
    private static final AtomicInteger CORRELATION_LOG_COUNT = new AtomicInteger();
    private static final int MAX_CORRELATION_LOGS = 64;

    /**
     * LIST is the only state with list widgets. DETAIL_LOADING lasts from a view click until a
     * matching detail response. DETAIL_READY holds a non-null detail and advances the candidate
     * cycle. DETAIL_ERROR shows detailError.
     */
    private enum ScreenState {
        LIST,
        DETAIL_LOADING,
        DETAIL_READY,
        DETAIL_ERROR
    }

    /**
     * One server page of search results, replaced whole by each accepted response. Only the first
     * searchRowsPerPage entries are drawn or given buttons.
     */
    private final List<RecipeListResponsePacket.Entry> entries = new ArrayList<>();
    /**
     * The whole learned list as sent by the server. Unlike the search results, it is paged on the
     * client through learnedRecipePage and learnedListGeometry.
     */
    private final List<LearnedRecipeListResponsePacket.Entry> learnedEntries = new ArrayList<>();
    /**
     * Kept so that each rebuild can remove the previous buttons from the screen before adding new
     * ones. Without this, buttons would pile up on every page change.
     */
    private final List<Button> teachButtons = new ArrayList<>();
    private final List<Button> learnedViewButtons = new ArrayList<>();
    /**
     * Zero-based index of the search page last accepted or clamped. The display adds one.
     */
    private int page;
    private int totalMatchedCount;
    private boolean hasPreviousPage;
    private boolean hasNextPage;
    private int learnedRecordCount;
    private int learnedRecipePage;
    /**
     * Long.MIN_VALUE means no search has been sent from this screen yet, so every search response
     * is dropped until requestPage runs.
     */
    private long latestSearchRequestId = Long.MIN_VALUE;
    private long latestLearnedRecipeListRequestId = Long.MIN_VALUE;
    private String currentSearchText = "";
    private ScreenState screenState = ScreenState.LIST;
    /**
     * Holds the selector token of the learned entry being viewed, or empty in the list view.
     * Detail responses are accepted only when their token equals this value.
     */
    private String selectedSelector = "";
    private LearnedRecipeDetailResponsePacket.Detail detail;
    /**
     * An empty component marks "no error". renderDetailLabels shows the generic invalid-detail
     * text whenever this string is blank.
     */
    private Component detailError = Component.m_237119_();
    private int detailPage;
    /**
     * Counts ticks only while in DETAIL_READY. candidateIndex divides it by 20, so the shown
     * candidate advances every 20 ticks.
     */
    private int candidateCycleTicks;
    private Button previousButton;
    private Button nextButton;
    private EditBox searchBox;
    private Button searchButton;
    private Button learnedPreviousButton;
    private Button learnedNextButton;
    private Button detailBackButton;
    private Button detailPreviousButton;
    private Button detailNextButton;
    /**
     * Starts as NORMAL and is replaced by m_7856_ with the spec that fits the current screen
     * height.
     */
    private LayoutSpec layout = LayoutSpec.NORMAL;
    /**
     * Derived from layout. It must be rebuilt whenever layout changes, or learned rows and buttons
     * would use the old rows-per-page and positions.
     */
    private LearnedListGeometry learnedListGeometry;

    /**
     * The title argument is ignored, and the localized title key is passed to the superclass
     * instead. The panel starts at the NORMAL size.
     */
    public AnalogyTeachingScreen(AnalogyTeachingMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, LbaText.text("gui.learnbyanalogy.title"));
        this.f_97726_ = PANEL_WIDTH;
        this.f_97727_ = LayoutSpec.NORMAL.panelHeight();
        this.f_97731_ = 10_000;
        // A provisional geometry, built with the global font's line height, gives
        // learnedListGeometry a value before m_7856_ computes the real one.
        this.learnedListGeometry = LearnedListGeometry.forLayout(
                LayoutSpec.NORMAL,
                PANEL_WIDTH,
                Minecraft.m_91087_().f_91062_.f_92710_);
    }

    @Override
    protected void m_7856_() {
        // Picks the layout for the height f_96544_. For example, 480 meets NORMAL's 468 + 2 × 6
        // and gets NORMAL, 479 drops to COMPACT, and anything below 426 gets VERY_COMPACT.
        this.layout = LayoutSpec.forScreenHeight(
                this.f_96544_,
                this.f_96547_.f_92710_);
        // f_97726_ and f_97727_ are assigned before the super call, so the superclass call sees
        // the size of the chosen layout.
        this.f_97726_ = PANEL_WIDTH;
        this.f_97727_ = this.layout.panelHeight();
        // Rows per page of the learned list depend on the new layout's content bottom, so the
        // geometry is rebuilt before any paging is used.
        this.learnedListGeometry = LearnedListGeometry.forLayout(
                this.layout,
                this.f_97726_,
                this.f_96547_.f_92710_);
        super.m_7856_();
        // Page counts change with rows per page. For example, a learned list on page 3 of 5-row
        // pages may have only two pages under a layout with more rows, so every page index is
        // pulled back into range first.
        this.clampPages();
        // Only the list view asks the server again. The detail view keeps its loaded detail and
        // recreates only its own buttons, so no new detail request is sent.
        if (this.screenState == ScreenState.LIST) {
            this.createListWidgets();
            // requestPage issues a fresh request id, so any response still in flight for an older
            // id is dropped when it arrives.
            this.requestPage(this.page);
            this.requestLearnedRecipeList();
        } else {
            this.createDetailWidgets();
        }
        this.logLayout();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Surfaces are drawn at absolute positions, offset by f_97735_ and f_97736_. The first
        // fill is the parchment background, and the four fills after it form a 2-pixel border.
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFFF1DEB4);
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + 2, BORDER_BROWN);
        graphics.m_280509_(f_97735_, f_97736_ + f_97727_ - 2, f_97735_ + f_97726_, f_97736_ + f_97727_, BORDER_BROWN);
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + 2, f_97736_ + f_97727_, BORDER_BROWN);
        graphics.m_280509_(f_97735_ + f_97726_ - 2, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, BORDER_BROWN);

        if (this.screenState == ScreenState.LIST) {
            this.renderListSurfaces(graphics, mouseX, mouseY);
        } else {
            this.renderDetailSurfaces(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Labels use panel-relative coordinates, with nothing added for f_97735_ or f_97736_,
        // unlike the surface and tooltip code.
        if (this.screenState == ScreenState.LIST) {
            this.renderListLabels(graphics);
        } else {
            this.renderDetailLabels(graphics);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the superclass content, then the standard tooltip.
        // The detail tooltip comes last so it is drawn above everything else.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        this.renderDetailTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The counter does not run while loading or after an error, so each newly shown detail
        // starts cycling from the candidate for tick 0.
        if (this.screenState == ScreenState.DETAIL_READY) {
            this.candidateCycleTicks++;
        }
    }

    /**
     * Drops a response meant for another container or for a search other than the latest, which
     * prevents a slow reply from an old page or query from overwriting a newer one.
     */
    public void applyRecipeList(RecipeListResponsePacket packet) {
        if (packet.containerId() != this.f_97732_.f_38840_) {
            logCorrelation("SEARCH", packet.containerId(), packet.requestId(), "DROP", "CONTAINER_MISMATCH");
            return;
        }
        if (packet.requestId() != this.latestSearchRequestId) {
            logCorrelation("SEARCH", packet.containerId(), packet.requestId(), "DROP", "REQUEST_ID_MISMATCH");
            return;
        }
        logCorrelation("SEARCH", packet.containerId(), packet.requestId(), "ACCEPT", "MATCH");
        // All paging fields come from the response. The next and previous buttons follow the
        // server's hasPreviousPage and hasNextPage flags, not the locally computed page count.
        this.page = packet.page();
        this.totalMatchedCount = packet.totalMatchedCount();
        this.hasPreviousPage = packet.hasPreviousPage();
        this.hasNextPage = packet.hasNextPage();
        // The server's page is clamped against the local count of totalMatchedCount over this
        // layout's rows per page. For example, a total of 17 with 8 rows gives 3 pages, so a page
        // of 5 becomes 2.
        this.clampSearchPage();
        this.entries.clear();
        this.entries.addAll(packet.entries());
        // In a detail state the list widgets do not exist. The data is still stored so backToList
        // can show it.
        if (this.screenState == ScreenState.LIST) {
            this.rebuildTeachButtons();
            this.updateButtonState();
        }
    }

    /**
     * Uses the same container and request-id check as applyRecipeList, but the whole learned list
     * arrives at once and is paged here.
     */
    public void applyLearnedRecipeList(LearnedRecipeListResponsePacket packet) {
        if (packet.containerId() != this.f_97732_.f_38840_) {
            logCorrelation("LEARNED_LIST", packet.containerId(), packet.requestId(), "DROP", "CONTAINER_MISMATCH");
            return;
        }
        if (packet.requestId() != this.latestLearnedRecipeListRequestId) {
            logCorrelation("LEARNED_LIST", packet.containerId(), packet.requestId(), "DROP", "REQUEST_ID_MISMATCH");
            return;
        }
        logCorrelation("LEARNED_LIST", packet.containerId(), packet.requestId(), "ACCEPT", "MATCH");
        this.learnedRecordCount = packet.totalRecordCount();
        this.learnedEntries.clear();
        this.learnedEntries.addAll(packet.entries());
        // Clamping after the entries are replaced keeps the page in range when the list has
        // shrunk. For example, a page index of 2 with only 4 entries left in 5-row pages becomes
        // 0.
        this.clampLearnedPage();
        if (this.screenState == ScreenState.LIST) {
            this.rebuildLearnedViewButtons();
            this.updateLearnedButtonState();
        }
    }

    public void applyLearnedRecipeDetail(LearnedRecipeDetailResponsePacket packet) {
        // Detail responses carry no request id. They are matched by container, by selector token
        // and by being in a detail state. After backToList sets the selector to empty and the
        // state to LIST, late responses are ignored.
        if (packet.containerId() != this.f_97732_.f_38840_
                || !packet.selectorToken().equals(this.selectedSelector)
                || (this.screenState != ScreenState.DETAIL_LOADING && this.screenState != ScreenState.DETAIL_READY)) {
            return;
        }
        // Each accepted response restarts the candidate cycle and the group paging, even when it
        // replaces a detail that was already showing.
        this.candidateCycleTicks = 0;
        this.detailPage = 0;
        // Both the success flag and a non-null detail are required. Otherwise the packet's message
        // is turned into the error text.
        if (packet.success() && packet.detail() != null) {
            this.detail = packet.detail();
            this.detailError = Component.m_237119_();
            this.screenState = ScreenState.DETAIL_READY;
        } else {
            this.detail = null;
            this.detailError = detailErrorText(packet.message());
            this.screenState = ScreenState.DETAIL_ERROR;
        }
        // The detail buttons are rebuilt because whether the group pagers exist depends on the
        // detail that just arrived.
        this.createDetailWidgets();
        this.logLayout();
    }

    private void createListWidgets() {
        // Widgets are placed relative to f_97735_ and f_97736_, so they must be recreated when
        // these change, which m_7856_ does.
        this.searchBox = this.m_142416_(new EditBox(
                this.f_96547_, this.f_97735_ + 60, this.f_97736_ + this.layout.searchBoxY(), 178, 18,
                LbaText.text("gui.learnbyanalogy.search")));
        this.searchBox.m_94199_(128);
        // The box is given currentSearchText, which holds the last submitted search rather than
        // text that was typed but not submitted.
        this.searchBox.m_94144_(this.currentSearchText);
        this.searchButton = this.m_142416_(nativeButton(
                LbaText.text("gui.learnbyanalogy.search"),
                this.f_97735_ + 246, this.f_97736_ + this.layout.searchBoxY() - 1, 62, 20,
                button -> this.runSearch()));
        // Search paging asks the server for page - 1 or page + 1, and requestPage clamps the
        // index.
        this.previousButton = this.m_142416_(nativeButton(Component.m_237113_("<"),
                this.f_97735_ + this.f_97726_ - 88,
                this.f_97736_ + this.layout.searchPagerY(), 32, 20,
                button -> this.requestPage(this.page - 1)));
        this.nextButton = this.m_142416_(nativeButton(Component.m_237113_(">"),
                this.f_97735_ + this.f_97726_ - 44,
                this.f_97736_ + this.layout.searchPagerY(), 32, 20,
                button -> this.requestPage(this.page + 1)));
        // Learned-list paging needs no network traffic, because the whole list is already held.
        this.learnedPreviousButton = this.m_142416_(nativeButton(Component.m_237113_("<"),
                this.f_97735_ + this.f_97726_ - 88,
                this.f_97736_ + this.layout.bottomPagerY(), 32, 20,
                button -> this.changeLearnedRecipePage(-1)));
        this.learnedNextButton = this.m_142416_(nativeButton(Component.m_237113_(">"),
                this.f_97735_ + this.f_97726_ - 44,
                this.f_97736_ + this.layout.bottomPagerY(), 32, 20,
                button -> this.changeLearnedRecipePage(1)));
        // Row buttons are rebuilt and pager states updated from the stored data, so widgets
        // created after a switch back from the detail view already match it.
        this.rebuildTeachButtons();
        this.rebuildLearnedViewButtons();
        this.updateButtonState();
        this.updateLearnedButtonState();
    }

    /**
     * Removes every list widget and nulls each reference. Code that checks for null, such as
     * updateButtonState and the key handler, then treats those widgets as absent in the detail
     * states.
     */
    private void clearListWidgets() {
        this.m_169411_(this.searchBox);
        this.m_169411_(this.searchButton);
        this.m_169411_(this.previousButton);
        this.m_169411_(this.nextButton);
        this.m_169411_(this.learnedPreviousButton);
        this.m_169411_(this.learnedNextButton);
        for (Button button : this.teachButtons) {
            this.m_169411_(button);
        }
        for (Button button : this.learnedViewButtons) {
            this.m_169411_(button);
        }
        this.teachButtons.clear();
        this.learnedViewButtons.clear();
        this.searchBox = null;
        this.searchButton = null;
        this.previousButton = null;
        this.nextButton = null;
        this.learnedPreviousButton = null;
        this.learnedNextButton = null;
    }

    private void createDetailWidgets() {
        // Clearing first lets this run again on a detail response or a resize without stacking
        // duplicate buttons.
        this.clearDetailWidgets();
        this.detailBackButton = this.m_142416_(nativeButton(
                LbaText.text("gui.learnbyanalogy.back"), this.f_97735_ + 12,
                this.f_97736_ + this.layout.detailBackY(), 54, 20, button -> this.backToList()));
        // Pagers are added only when the groups do not fit one page. With NORMAL's 6 groups per
        // page, 7 groups get pagers and exactly 6 do not.
        if (this.screenState == ScreenState.DETAIL_READY
                && this.detail != null && this.detail.groups().size() > this.layout.detailGroupsPerPage()) {
            this.detailPreviousButton = this.m_142416_(nativeButton(Component.m_237113_("<"),
                    this.f_97735_ + this.f_97726_ - 88,
                    this.f_97736_ + this.layout.bottomPagerY(), 32, 20,
                    button -> this.changeDetailPage(-1)));
            this.detailNextButton = this.m_142416_(nativeButton(Component.m_237113_(">"),
                    this.f_97735_ + this.f_97726_ - 44,
                    this.f_97736_ + this.layout.bottomPagerY(), 32, 20,
                    button -> this.changeDetailPage(1)));
            this.updateDetailButtonState();
        }
    }

    /**
     * The references are nulled after removal, so later state updates and a second clear skip
     * buttons that are already gone.
     */
    private void clearDetailWidgets() {
        this.m_169411_(this.detailBackButton);
        this.m_169411_(this.detailPreviousButton);
        this.m_169411_(this.detailNextButton);
        this.detailBackButton = null;
        this.detailPreviousButton = null;
        this.detailNextButton = null;
    }

    private void renderListSurfaces(GuiGraphics graphics, int mouseX, int mouseY) {
        // Draws a 1-pixel rule 6 pixels above the first search row.
        graphics.m_280509_(this.f_97735_ + 10, this.f_97736_ + this.layout.searchRowsY() - 6,
                this.f_97735_ + this.f_97726_ - 10, this.f_97736_ + this.layout.searchRowsY() - 5,
                BORDER_BROWN);
        // The rule above the learned header stops before the pager column, which starts 88 pixels
        // from the panel's right edge, with a 4-pixel gap.
        drawHorizontalSeparator(graphics, this.f_97736_ + this.layout.learnedHeaderY() - 6,
                this.f_97735_ + this.f_97726_ - 88 - BUTTON_COLUMN_GAP);
        // Row surfaces start 2 pixels above the text row, matching teach buttons placed at y - 2.
        int y = this.f_97736_ + this.layout.searchRowsY() - 2;
        for (int index = 0; index < Math.min(this.entries.size(), this.layout.searchRowsPerPage()); index++) {
            RecipeListResponsePacket.Entry entry = this.entries.get(index);
            // The row's bottom line stops before the teach-button column only when the recipe id
            // parses. rebuildTeachButtons uses the same test to decide whether the row gets a
            // button.
            int separatorRight = ResourceLocation.m_135820_(entry.recipeId()) == null
                    ? this.f_97735_ + this.f_97726_ - 10
                    : this.f_97735_ + this.f_97726_ - 66 - BUTTON_COLUMN_GAP;
            drawRowSurface(graphics, y, this.layout.searchRowStride() - 1,
                    separatorRight, mouseX, mouseY);
            y += this.layout.searchRowStride();
        }
        // Learned rows come from the geometry, so surfaces, text and view buttons share the same
        // row positions.
        for (int index = this.learnedStartIndex(); index < this.learnedEndIndex(); index++) {
            int visibleRow = this.learnedListGeometry.visibleRow(this.learnedRecipePage, index);
            drawLearnedRowSurface(graphics, visibleRow, mouseX, mouseY);
        }
    }

    private void renderDetailSurfaces(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(this.f_97735_ + 10, this.f_97736_ + this.layout.detailGroupsLabelY() - 6,
                this.f_97735_ + this.f_97726_ - 10,
                this.f_97736_ + this.layout.detailGroupsLabelY() - 5, BORDER_BROWN);
        int y = this.f_97736_ + this.layout.detailGroupsY() - 2;
        for (int index = this.detailStartIndex(); index < this.detailEndIndex(); index++) {
            // Each group's surface is 2 pixels shorter than its stride, leaving a gap between
            // groups.
            drawRowSurface(graphics, y, this.layout.detailGroupStride() - 2,
                    this.f_97735_ + this.f_97726_ - 10, mouseX, mouseY);
            y += this.layout.detailGroupStride();
        }
    }

    private void drawHorizontalSeparator(GuiGraphics graphics, int y, int right) {
        // Math.max keeps the line at least 1 pixel wide, even when right lies left of the start.
        graphics.m_280509_(this.f_97735_ + 10, y,
                Math.max(this.f_97735_ + 11, right), y + 1, BORDER_BROWN);
    }

    private void drawRowSurface(
            GuiGraphics graphics, int y, int height, int separatorRight, int mouseX, int mouseY) {
        // Hover is tested over the full row width with half-open bounds, so a point on the bottom
        // edge belongs to the next row.
        boolean hovered = mouseX >= this.f_97735_ + 10 && mouseX < this.f_97735_ + this.f_97726_ - 10
                && mouseY >= y && mouseY < y + height;
        graphics.m_280509_(this.f_97735_ + 10, y, this.f_97735_ + this.f_97726_ - 10,
                y + height, hovered ? ROW_HOVER : ROW_CREAM);
        // The separator sits on the row's last pixel row, inside the row's own height.
        drawHorizontalSeparator(graphics, y + height - 1, separatorRight);
    }

    private void drawLearnedRowSurface(
            GuiGraphics graphics, int visibleRow, int mouseX, int mouseY) {
        // The geometry gives panel-relative values, and f_97735_ and f_97736_ turn them into
        // absolute positions.
        int rowTop = this.f_97736_ + this.learnedListGeometry.rowTop(visibleRow);
        int rowBottom = this.f_97736_ + this.learnedListGeometry.rowBottom(visibleRow);
        int left = this.f_97735_ + this.learnedListGeometry.cardLeft();
        int right = this.f_97735_ + this.learnedListGeometry.cardRight();
        boolean hovered = mouseX >= left && mouseX < right
                && mouseY >= rowTop && mouseY < rowBottom;
        graphics.m_280509_(left, rowTop, right, rowBottom, hovered ? ROW_HOVER : ROW_CREAM);
        drawHorizontalSeparator(graphics, this.f_97736_ + this.learnedListGeometry.separatorY(visibleRow),
                this.f_97735_ + this.learnedListGeometry.separatorRight());
    }

    private static Button nativeButton(
            Component label, int x, int y, int width, int height, Button.OnPress onPress) {
        // Every button on the screen is built here, so all of them get the same flat parchment
        // look.
        return new NativeParchmentButton(x, y, width, height, label, onPress);
    }

    /**
     * Draws a flat fill with a 1-pixel border and centered text with no shadow. f_93623_, the flag
     * the pager-state methods set, picks the disabled fill and text color, and f_93622_ picks the
     * hover fill.
     */
    private static final class NativeParchmentButton extends Button {
        private NativeParchmentButton(
                int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, f_252438_);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = this.m_252754_();
            int y = this.m_252907_();
            int fill = this.f_93623_ ? (this.f_93622_ ? BUTTON_HOVER : BUTTON_CREAM) : BUTTON_DISABLED;
            graphics.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, fill);
            graphics.m_280509_(x, y, x + this.f_93618_, y + 1, BORDER_BROWN);
            graphics.m_280509_(x, y + this.f_93619_ - 1, x + this.f_93618_, y + this.f_93619_, BORDER_BROWN);
            graphics.m_280509_(x, y, x + 1, y + this.f_93619_, BORDER_BROWN);
            graphics.m_280509_(x + this.f_93618_ - 1, y, x + this.f_93618_, y + this.f_93619_, BORDER_BROWN);
            Font font = Minecraft.m_91087_().f_91062_;
            // Text is centered by halving the spare width. For example, a 54-pixel button with a
            // 30-pixel label puts the text 12 pixels in.
            int textX = x + (this.f_93618_ - font.m_92852_(this.m_6035_())) / 2;
            int textY = y + (this.f_93619_ - font.f_92710_) / 2;
            graphics.m_280614_(font, this.m_6035_(), textX, textY, this.f_93623_ ? TEXT_BROWN : BUTTON_DISABLED_TEXT, false);
        }
    }

    private void renderListLabels(GuiGraphics graphics) {
        graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.title"), 12, this.layout.listTitleY(), TEXT_BROWN, false);
        // VERY_COMPACT draws fixed lines at y 20, 30 and 42 and does not use contextY or
        // instructionY. The module line is cut to 45 characters.
        if (this.layout.mode() == LayoutMode.VERY_COMPACT) {
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.building", this.formatPos()), 12, 20, TEXT_MUTED, false);
            graphics.m_280056_(this.f_96547_, truncate(LbaText.text("gui.learnbyanalogy.module",
                    this.f_97732_.getModuleRuntimeId(), this.f_97732_.getModuleKey()).getString(), 45),
                    12, 30, TEXT_MUTED, false);
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.search_instruction"), 12, 42, TEXT_MUTED, false);
        } else {
            // The other modes draw five context lines, each contextLineStride apart.
            int y = this.layout.contextY();
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.colony_id", this.f_97732_.getColonyId()), 12, y, 0xD7DCE2, false);
            y += this.layout.contextLineStride();
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.dimension_id", this.f_97732_.getDimensionId()), 12, y, 0xD7DCE2, false);
            y += this.layout.contextLineStride();
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.building_pos", this.formatPos()), 12, y, 0xD7DCE2, false);
            y += this.layout.contextLineStride();
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.module_runtime_id", this.f_97732_.getModuleRuntimeId()), 12, y, 0xD7DCE2, false);
            y += this.layout.contextLineStride();
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.module_key", this.f_97732_.getModuleKey()), 12, y, 0xD7DCE2, false);
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.search_instruction"), 12, this.layout.instructionY(), 0xAEB6C2, false);
            // Only NORMAL has room for the two extra instruction lines below instructionY.
            if (this.layout.mode() == LayoutMode.NORMAL) {
                graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.jei_instruction"), 12, this.layout.instructionY() + 10, 0xAEB6C2, false);
                graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.server_validation_instruction"), 12, this.layout.instructionY() + 20, 0xAEB6C2, false);
            }
        }

        graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.search_label"), 12, this.layout.searchLabelY(), TEXT_BROWN, false);
        int totalPages = this.searchTotalPages();
        // The page is shown one-based, or as 0 when there are no results. For example, page 0 of
        // 17 matches with 8 rows reads as page 1 of 3.
        graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.search_status",
                totalPages == 0 ? 0 : this.page + 1, totalPages, this.totalMatchedCount, this.displaySearchText()),
                12, this.layout.searchPageY(), TEXT_MUTED, false);
        int y = this.layout.searchRowsY();
        if (this.entries.isEmpty()) {
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.no_recipes"), 12, y, TEXT_MUTED, false);
        } else {
            // The same bound, the smaller of the entry count and rows per page, is used for
            // surfaces, labels and buttons, so their rows stay aligned.
            for (int index = 0; index < Math.min(this.entries.size(), this.layout.searchRowsPerPage()); index++) {
                RecipeListResponsePacket.Entry entry = this.entries.get(index);
                graphics.m_280056_(this.f_96547_,
                        truncate(entry.outputDisplayName() + " x" + entry.outputCount(), 28),
                        12, y, TEXT_BROWN, false);
                y += this.layout.searchRowStride();
            }
        }

        // The header and the page line are 14 pixels apart. That spacing adds up to the 28 pixels
        // that learnedRowsY puts between the header and the first learned row.
        y = this.layout.learnedHeaderY();
        graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.learned_title", this.learnedRecordCount), 12, y, TEXT_BROWN, false);
        y += 14;
        int learnedTotalPages = this.learnedTotalPages();
        graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.page",
                learnedTotalPages == 0 ? 0 : this.learnedRecipePage + 1, learnedTotalPages),
                12, y, TEXT_MUTED, false);
        y += 14;
        if (this.learnedEntries.isEmpty()) {
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.no_learned"), 12, y, TEXT_MUTED, false);
        } else {
            for (int index = this.learnedStartIndex(); index < this.learnedEndIndex(); index++) {
                int visibleRow = this.learnedListGeometry.visibleRow(this.learnedRecipePage, index);
                LearnedRecipeListResponsePacket.Entry entry = this.learnedEntries.get(index);
                ItemStack output = itemStack(entry.outputItemId());
                // An output id that does not resolve gives an empty stack, so no icon is drawn and
                // only the text appears.
                if (!output.m_41619_()) {
                    graphics.m_280480_(output, this.learnedListGeometry.iconX(),
                            this.learnedListGeometry.iconY(visibleRow));
                }
                // Text is cut by pixel width rather than character count, so it stops before the
                // separator that ends ahead of the view-button column.
                graphics.m_280056_(this.f_96547_,
                        truncateToWidth(entry.outputDisplayName() + " x" + entry.outputCount(),
                                this.learnedListGeometry.textWidth()),
                        this.learnedListGeometry.textX(),
                        this.learnedListGeometry.nameBaselineY(visibleRow), TEXT_BROWN, false);
                graphics.m_280056_(this.f_96547_,
                        truncateToWidth(LbaText.text("gui.learnbyanalogy.learned_row_context",
                                entry.ingredientGroupCount()).getString(),
                                this.learnedListGeometry.textWidth()),
                        this.learnedListGeometry.textX(),
                        this.learnedListGeometry.groupBaselineY(visibleRow), TEXT_MUTED, false);
            }
        }
    }

    private void renderDetailLabels(GuiGraphics graphics) {
        graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.title"), 76, this.layout.detailTitleY(), TEXT_BROWN, false);
        // While loading, only a placeholder and a status line are drawn, and the method returns
        // before reading detail.
        if (this.screenState == ScreenState.DETAIL_LOADING) {
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.selected_detail"), 12, this.layout.detailSummaryY(), 0xD7DCE2, false);
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.loading_detail"), 12, this.layout.detailStatusY(), 0xF2C94C, false);
            return;
        }
        // A null detail outside the loading state is treated like an error, so the code below can
        // rely on detail being non-null.
        if (this.screenState == ScreenState.DETAIL_ERROR || this.detail == null) {
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.selected_detail"), 12, this.layout.detailSummaryY(), 0xD7DCE2, false);
            graphics.m_280614_(this.f_96547_, this.detailError.getString().isBlank()
                    ? LbaText.text("gui.learnbyanalogy.detail_invalid")
                    : this.detailError, 12, this.layout.detailStatusY(), 0xFF7373, false);
            return;
        }
        ItemStack output = itemStack(this.detail.outputItemId());
        if (!output.m_41619_()) {
            graphics.m_280480_(output, 12, this.layout.detailOutputY());
        }
        graphics.m_280056_(this.f_96547_, truncate(this.detail.outputDisplayName() + " x" + this.detail.outputCount(), 38),
                34, this.layout.detailSummaryY(), TEXT_BROWN, false);
        graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.detail_recipe_context"), 12, this.layout.detailStatusY(), TEXT_MUTED, false);
        graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.ingredient_groups"), 12, this.layout.detailGroupsLabelY(), TEXT_BROWN, false);
        // VERY_COMPACT uses the shorter preview text and leaves out the inventory line.
        if (this.layout.mode() == LayoutMode.VERY_COMPACT) {
            graphics.m_280614_(this.f_96547_, LbaText.text(this.detail.truncated()
                            ? "gui.learnbyanalogy.preview_truncated_compact"
                            : "gui.learnbyanalogy.preview_compact"),
                    12, this.layout.detailPreviewY(), 0xAEB6C2, false);
        } else {
            graphics.m_280614_(this.f_96547_, LbaText.text(this.detail.truncated()
                            ? "gui.learnbyanalogy.preview_truncated"
                            : "gui.learnbyanalogy.preview_candidates"),
                    12, this.layout.detailPreviewY(), 0xAEB6C2, false);
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.preview_inventory"),
                    12, this.layout.detailPreviewY() + 12, 0xAEB6C2, false);
        }
        // The grid-size line appears only for a positive grid size.
        if (this.detail.gridSize() > 0) {
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.grid_size", this.detail.gridSize()),
                    12, this.layout.detailGridY(), 0x7F8793, false);
        }
        int totalPages = this.detailTotalPages();
        // The page indicator appears only when the groups span more than one page.
        if (totalPages > 1) {
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.groups_page", this.detailPage + 1, totalPages),
                    180, this.layout.detailGroupsLabelY(), 0xD7DCE2, false);
        }
        int y = this.layout.detailGroupsY();
        for (int index = this.detailStartIndex(); index < this.detailEndIndex(); index++) {
            LearnedRecipeDetailResponsePacket.Group group = this.detail.groups().get(index);
            LearnedRecipeDetailResponsePacket.Candidate candidate = this.currentCandidate(group);
            // A group with no preview candidates has no current candidate. An unknown item id
            // gives an empty stack. Both cases draw a red "?" in place of an icon.
            ItemStack stack = candidate == null ? ItemStack.f_41583_ : itemStack(candidate.itemId());
            if (!stack.m_41619_()) {
                graphics.m_280480_(stack, 12, y);
            } else {
                graphics.m_280056_(this.f_96547_, "?", 17, y + 5, 0xFF7373, false);
            }
            DynamicPreviewCandidatePolicy.CandidateView<LearnedRecipeDetailResponsePacket.Candidate> previewView =
                    this.previewCandidates(group);
            int candidateCount = previewView.candidates().size();
            // One preview candidate is labelled fixed. Otherwise the label shows the one-based
            // cycling position out of the preview count, and truncated groups also show the
            // original candidate count.
            Component state = candidateCount == 1
                    ? LbaText.text("gui.learnbyanalogy.fixed")
                    : group.truncated()
                    ? LbaText.text("gui.learnbyanalogy.candidate_truncated",
                            this.candidateIndex(group) + 1,
                            candidateCount,
                            group.originalCandidateCount())
                    : LbaText.text("gui.learnbyanalogy.candidate", this.candidateIndex(group) + 1, candidateCount);
            // logicalGroupIndex is zero-based, so 1 is added for display.
            graphics.m_280614_(this.f_96547_, LbaText.text("gui.learnbyanalogy.ingredient_row",
                            group.logicalGroupIndex() + 1, group.requiredCount(), state),
                    34, y + 2, TEXT_BROWN, false);
            // Three cases: no candidate at all, a candidate whose item is not registered, and the
            // item's own name.
            String displayName = candidate == null
                    ? LbaText.text("gui.learnbyanalogy.missing_item_data").getString()
                    : (stack.m_41619_() ? LbaText.text("gui.learnbyanalogy.missing_item").getString()
                    : stack.m_41786_().getString());
            graphics.m_280056_(this.f_96547_, truncate(displayName, 32), 34, y + 15,
                    stack.m_41619_() ? 0xFF7373 : TEXT_MUTED, false);
            y += this.layout.detailGroupStride();
        }
    }

    /**
     * Runs from m_88315_ with absolute mouse coordinates. The icon hit box is therefore offset by
     * f_97735_ and f_97736_, while the labels are not.
     */
    private void renderDetailTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.screenState != ScreenState.DETAIL_READY || this.detail == null) {
            return;
        }
        int y = this.f_97736_ + this.layout.detailGroupsY();
        for (int index = this.detailStartIndex(); index < this.detailEndIndex(); index++) {
            // The box is the 16 × 16 icon at panel x 12 to 28 and the row's y. It is tested row by
            // row with the same stride the labels use.
            if (mouseX >= this.f_97735_ + 12 && mouseX < this.f_97735_ + 28
                    && mouseY >= y && mouseY < y + 16) {
                LearnedRecipeDetailResponsePacket.Group group = this.detail.groups().get(index);
                LearnedRecipeDetailResponsePacket.Candidate candidate = this.currentCandidate(group);
                List<Component> lines = new ArrayList<>();
                if (candidate == null) {
                    lines.add(LbaText.text("gui.learnbyanalogy.missing_item_data"));
                } else {
                    ItemStack stack = itemStack(candidate.itemId());
                    lines.add(stack.m_41619_()
                            ? LbaText.text("gui.learnbyanalogy.missing_item", candidate.itemId())
                            : stack.m_41786_());
                    lines.add(LbaText.text("tooltip.learnbyanalogy.registry_id", candidate.itemId()));
                    lines.add(LbaText.text("tooltip.learnbyanalogy.required", group.requiredCount()));
                    // The position line is added only when there is more than one preview
                    // candidate to cycle through.
                    int previewCount = this.previewCandidates(group).candidates().size();
                    if (previewCount > 1) {
                        lines.add(LbaText.text("tooltip.learnbyanalogy.candidate",
                                this.candidateIndex(group) + 1, previewCount));
                    }
                    // For truncated groups, the tooltip shows the original count next to the
                    // number of candidates kept.
                    if (group.truncated()) {
                        lines.add(LbaText.text("tooltip.learnbyanalogy.candidate_total",
                                group.originalCandidateCount(), group.candidates().size()));
                        lines.add(LbaText.text("tooltip.learnbyanalogy.preview_truncated"));
                    }
                }
                graphics.m_280245_(this.f_96547_,
                        lines.stream().map(Component::m_7532_).toList(), mouseX, mouseY);
                // Only the first row under the mouse gets a tooltip.
                return;
            }
            y += this.layout.detailGroupStride();
        }
    }

    /**
     * Old buttons are removed before new ones are added, because this runs on every accepted
     * search response.
     */
    private void rebuildTeachButtons() {
        for (Button button : this.teachButtons) {
            this.m_169411_(button);
        }
        this.teachButtons.clear();
        int y = this.f_97736_ + this.layout.searchRowsY();
        for (int index = 0; index < Math.min(this.entries.size(), this.layout.searchRowsPerPage()); index++) {
            RecipeListResponsePacket.Entry entry = this.entries.get(index);
            ResourceLocation recipeId = ResourceLocation.m_135820_(entry.recipeId());
            // Rows whose recipe id does not parse get no button. y still advances for them, so
            // buttons on later rows stay beside their text.
            if (recipeId != null) {
                Button button = this.m_142416_(nativeButton(
                        LbaText.text("gui.learnbyanalogy.teach"),
                        this.f_97735_ + this.f_97726_ - 66, y - 2, 54, 12,
                        ignored -> this.teach(recipeId)));
                this.teachButtons.add(button);
            }
            y += this.layout.searchRowStride();
        }
    }

    private void rebuildLearnedViewButtons() {
        for (Button button : this.learnedViewButtons) {
            this.m_169411_(button);
        }
        this.learnedViewButtons.clear();
        // Buttons are made only for entries on the current learned page, and their positions come
        // from the row within that page.
        for (int index = this.learnedStartIndex(); index < this.learnedEndIndex(); index++) {
            int visibleRow = this.learnedListGeometry.visibleRow(this.learnedRecipePage, index);
            LearnedRecipeListResponsePacket.Entry entry = this.learnedEntries.get(index);
            Button button = this.m_142416_(nativeButton(
                    LbaText.text("gui.learnbyanalogy.view"),
                    this.f_97735_ + this.learnedListGeometry.buttonX(),
                    this.f_97736_ + this.learnedListGeometry.buttonY(visibleRow),
                    this.learnedListGeometry.buttonWidth(),
                    this.learnedListGeometry.buttonHeight(),
                    ignored -> this.viewDetail(entry)));
            this.learnedViewButtons.add(button);
        }
    }

    private void viewDetail(LearnedRecipeListResponsePacket.Entry entry) {
        // The selector is stored before the request is sent, so applyLearnedRecipeDetail can match
        // the reply. Replies for any earlier selector are then dropped.
        this.selectedSelector = entry.selectorToken();
        this.detail = null;
        this.detailError = Component.m_237119_();
        this.detailPage = 0;
        this.candidateCycleTicks = 0;
        // The state is set before the widgets are recreated. In DETAIL_LOADING,
        // createDetailWidgets adds only the back button.
        this.screenState = ScreenState.DETAIL_LOADING;
        this.clearListWidgets();
        this.createDetailWidgets();
        ModNetwork.CHANNEL.sendToServer(new LearnedRecipeDetailRequestPacket(
                this.f_97732_.f_38840_, this.selectedSelector));
        this.logLayout();
    }

    private void backToList() {
        // Clearing the selector and leaving the detail states makes applyLearnedRecipeDetail
        // ignore any reply still in flight.
        this.detail = null;
        this.detailError = Component.m_237119_();
        this.selectedSelector = "";
        this.detailPage = 0;
        this.candidateCycleTicks = 0;
        this.screenState = ScreenState.LIST;
        this.clearDetailWidgets();
        // Clamping and rebuilding from the stored entries and learnedEntries shows the list at
        // once. Unlike m_7856_, no new request is sent.
        this.clampPages();
        this.createListWidgets();
        this.logLayout();
    }

    private void requestPage(int requestedPage) {
        // Clamps to the known page count, and to 0 while there are none. For example, with 17
        // matches and 8 rows, page 5 becomes 2 and page -1 becomes 0.
        int clampedPage = Math.max(0, Math.min(requestedPage, Math.max(0, this.searchTotalPages() - 1)));
        long requestId = nextClientRequestId();
        // The id is recorded before sending, so the matching response is recognised and every
        // older one is dropped.
        this.latestSearchRequestId = requestId;
        // The current layout's rows per page is sent, so the server's pages match what the screen
        // can show and how searchTotalPages counts.
        ModNetwork.CHANNEL.sendToServer(new RecipeSearchRequestPacket(
                this.f_97732_.f_38840_, requestId, clampedPage,
                this.layout.searchRowsPerPage(), this.currentSearchText));
    }

    private void requestLearnedRecipeList() {
        long requestId = nextClientRequestId();
        this.latestLearnedRecipeListRequestId = requestId;
        // A new id replaces the previous one, so only the latest learned-list reply is applied.
        ModNetwork.CHANNEL.sendToServer(new LearnedRecipeListRequestPacket(
                this.f_97732_.f_38840_, requestId));
    }

    private static long nextClientRequestId() {
        // getAndIncrement is atomic, so ids stay unique even if requests are made from more than
        // one thread.
        return NEXT_CLIENT_REQUEST_ID.getAndIncrement();
    }

    /**
     * Static, so code that receives a response while no such screen is open can still log the
     * drop. It shares the same log cap.
     */
    public static void logNoActiveScreenCorrelationDrop(
            String channel, int containerId, long requestId) {
        logCorrelation(channel, containerId, requestId, "DROP", "NO_ACTIVE_SCREEN");
    }

    private static void logCorrelation(
            String channel, int containerId, long requestId, String decision, String reason) {
        // The count is taken and raised in one atomic step, so the cap holds across threads.
        if (CORRELATION_LOG_COUNT.getAndIncrement() >= MAX_CORRELATION_LOGS) {
            return;
        }
        LearnByAnalogyMod.LOGGER.debug(
                "[LBA-Correlation] channel={} containerId={} requestId={} decision={} reason={}",
                channel, containerId, requestId, decision, reason);
    }

    private void runSearch() {
        // Leading and trailing spaces are trimmed. Empty text is shown as "<all>". A search always
        // restarts at page 0, because the old page index may not exist for the new query.
        this.currentSearchText = this.searchBox == null ? "" : this.searchBox.m_94155_().trim();
        this.requestPage(0);
    }

    /**
     * Enter or keypad Enter runs the search only while the search box has focus in the list view.
     * The key is then consumed rather than passed on. Every other key but Escape goes to the focused
     * search box and is consumed too, so typing the inventory key's letter does not close the screen.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 = Enter, 335 = keypad Enter
        if (this.screenState == ScreenState.LIST && this.searchBox != null
                && this.searchBox.m_93696_()
                && (keyCode == 257 || keyCode == 335)) {
            this.runSearch();
            return true;
        }
        // This branch does not check the state, but outside LIST the search box is null, because
        // clearListWidgets nulls it.
        if (this.searchBox != null && this.searchBox.m_93696_() && keyCode != 256) {
            this.searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void updateButtonState() {
        if (this.previousButton != null) {
            // Uses the flags from the last accepted search response, so before any response both
            // pagers keep whatever state they were created with.
            this.previousButton.f_93623_ = this.hasPreviousPage;
        }
        if (this.nextButton != null) {
            this.nextButton.f_93623_ = this.hasNextPage;
        }
    }

    private int searchTotalPages() {
        // Rounds up. For example, 17 matches with 8 rows gives (16 / 8) + 1 = 3 pages, 16 matches
        // gives 2, and 0 gives 0.
        return this.totalMatchedCount == 0
                ? 0 : ((this.totalMatchedCount - 1) / this.layout.searchRowsPerPage()) + 1;
    }

    private void clampPages() {
        this.clampSearchPage();
        this.clampLearnedPage();
        this.clampDetailPage();
    }

    private void clampSearchPage() {
        int totalPages = this.searchTotalPages();
        // With no pages the index is 0. Otherwise it is kept within 0 to totalPages - 1.
        this.page = totalPages == 0 ? 0 : Math.max(0, Math.min(this.page, totalPages - 1));
    }

    private void clampLearnedPage() {
        int totalPages = this.learnedTotalPages();
        this.learnedRecipePage = totalPages == 0
                ? 0 : Math.max(0, Math.min(this.learnedRecipePage, totalPages - 1));
    }

    private void clampDetailPage() {
        int totalPages = this.detailTotalPages();
        this.detailPage = totalPages == 0 ? 0 : Math.max(0, Math.min(this.detailPage, totalPages - 1));
    }

    private void changeLearnedRecipePage(int delta) {
        // With no pages, the upper bound is -1 and Math.max lifts the result back to 0.
        this.learnedRecipePage = Math.max(0, Math.min(
                this.learnedRecipePage + delta, this.learnedTotalPages() - 1));
        // Only the view buttons move with the page. The entries themselves are not fetched again.
        this.rebuildLearnedViewButtons();
        this.updateLearnedButtonState();
    }

    private int learnedTotalPages() {
        return this.learnedListGeometry.totalPages(this.learnedEntries.size());
    }

    private int learnedStartIndex() {
        return this.learnedListGeometry.startIndex(this.learnedRecipePage);
    }

    private int learnedEndIndex() {
        return this.learnedListGeometry.endIndex(
                this.learnedRecipePage, this.learnedEntries.size());
    }

    private void updateLearnedButtonState() {
        int totalPages = this.learnedTotalPages();
        this.clampLearnedPage();
        if (this.learnedPreviousButton != null) {
            this.learnedPreviousButton.f_93623_ = this.learnedRecipePage > 0;
        }
        if (this.learnedNextButton != null) {
            // Next is enabled only when a later page exists. With an empty list both learned
            // pagers are disabled.
            this.learnedNextButton.f_93623_ = totalPages > 0 && this.learnedRecipePage < totalPages - 1;
        }
    }

    private void changeDetailPage(int delta) {
        this.detailPage = Math.max(0, Math.min(this.detailPage + delta, this.detailTotalPages() - 1));
        this.updateDetailButtonState();
    }

    private int detailTotalPages() {
        // Rounds up. For example, 7 groups at 6 per page gives 2 pages.
        return this.detail == null || this.detail.groups().isEmpty()
                ? 0 : ((this.detail.groups().size() - 1) / this.layout.detailGroupsPerPage()) + 1;
    }

    private int detailStartIndex() {
        return this.detailPage * this.layout.detailGroupsPerPage();
    }

    private int detailEndIndex() {
        // With no detail the end index is 0, so every loop from start to end draws nothing.
        return this.detail == null ? 0
                : Math.min(this.detailStartIndex() + this.layout.detailGroupsPerPage(), this.detail.groups().size());
    }

    private void updateDetailButtonState() {
        int totalPages = this.detailTotalPages();
        this.clampDetailPage();
        if (this.detailPreviousButton != null) {
            this.detailPreviousButton.f_93623_ = this.detailPage > 0;
        }
        if (this.detailNextButton != null) {
            this.detailNextButton.f_93623_ = totalPages > 0 && this.detailPage < totalPages - 1;
        }
    }

    private void logLayout() {
        // Builds a signature from state, mode, sizes and paging. A layout line is logged only the
        // first time a signature is seen, up to the shared cap.
        int visibleRows = this.screenState == ScreenState.LIST
                ? Math.min(this.entries.size(), this.layout.searchRowsPerPage())
                + Math.min(this.learnedEntries.size(), this.learnedListGeometry.rowsPerPage())
                : 0;
        int ingredientSlots = this.detail == null
                ? 0 : Math.min(this.detail.groups().size(), this.layout.detailGroupsPerPage());
        boolean controlsWithinBounds = this.f_97735_ >= 0 && this.f_97736_ >= 0
                && this.f_97735_ + this.f_97726_ <= this.f_96543_
                && this.f_97736_ + this.f_97727_ <= this.f_96544_;
        // Checks that the search pager ends above the learned header and that the bottom pager
        // fits the panel. In NORMAL, 266 + 20 = 286 is at most 296, and (468 - 22) + 20 = 466 is
        // at most 468, so nothing is flagged.
        boolean overlapDetected = this.layout.searchPagerY() + 20 > this.layout.learnedHeaderY()
                || (this.layout.bottomPagerY() + 20) > this.layout.panelHeight();
        int pageCount = this.screenState == ScreenState.LIST
                ? this.learnedTotalPages() : this.detailTotalPages();
        int activePage = this.screenState == ScreenState.LIST
                ? this.learnedRecipePage + (pageCount == 0 ? 0 : 1)
                : this.detailPage + (pageCount == 0 ? 0 : 1);
        String signature = this.screenState + "|" + this.layout.mode() + "|"
                + this.f_96543_ + "|" + this.f_96544_ + "|"
                + this.f_97735_ + "|" + this.f_97736_ + "|"
                + this.f_97726_ + "|" + this.f_97727_ + "|"
                + visibleRows + "|" + activePage + "|" + pageCount + "|"
                + ingredientSlots + "|" + controlsWithinBounds + "|" + overlapDetected;
        synchronized (LOGGED_LAYOUT_SIGNATURES) {
            if (LOGGED_LAYOUT_SIGNATURES.size() >= MAX_LAYOUT_SIGNATURES
                    || !LOGGED_LAYOUT_SIGNATURES.add(signature)) {
                return;
            }
        }
        // In the list view, the 5 fixed buttons are the search button and the two pairs of pagers.
        // The edit box is not counted. A detail view has the back button, plus two pagers when the
        // groups span more than one page, the same test createDetailWidgets uses.
        int buttonCount = this.screenState == ScreenState.LIST
                ? 5 + this.teachButtons.size() + this.learnedViewButtons.size()
                : 1 + (this.detailTotalPages() > 1 ? 2 : 0);
        // Only state, mode and button count are printed. The rest of the signature serves only to
        // decide whether to log.
        LearnByAnalogyMod.LOGGER.debug(
                "[LBA-Layout] state={} layoutMode={} buttonCount={} buttonTextShadow=false separatorAvoidsButtonColumn=true protocol={}",
                this.screenState == ScreenState.LIST ? "LIST" : "DETAIL",
                this.layout.mode(), buttonCount, ModNetwork.protocolVersion());
    }

    private LearnedRecipeDetailResponsePacket.Candidate currentCandidate(LearnedRecipeDetailResponsePacket.Group group) {
        DynamicPreviewCandidatePolicy.CandidateView<LearnedRecipeDetailResponsePacket.Candidate> previewView =
                this.previewCandidates(group);
        // Null when the preview list is empty. Otherwise the candidate at the cycling index.
        LearnedRecipeDetailResponsePacket.Candidate selected = previewView.candidates().isEmpty()
                ? null : previewView.candidates().get(this.candidateIndex(group, previewView));
        // This runs for every drawn group on every frame, so the call goes through logOnce, which
        // takes the selector and group keys.
        DynamicPreviewCandidatePolicy.logOnce("detail", this.selectedSelector,
                group.logicalGroupIndex(), group.cycleGroupId(), group.candidates().size(),
                previewView, selected == null ? "none" : selected.itemId(), group.requiredCount());
        return selected;
    }

    private int candidateIndex(LearnedRecipeDetailResponsePacket.Group group) {
        return this.candidateIndex(group, this.previewCandidates(group));
    }

    private int candidateIndex(
            LearnedRecipeDetailResponsePacket.Group group,
            DynamicPreviewCandidatePolicy.CandidateView<LearnedRecipeDetailResponsePacket.Candidate> previewView) {
        // The index steps once every 20 ticks. Groups with a cycleGroupId of 0 or more all use the
        // bare step. Other groups add their logicalGroupIndex, so neighbouring groups show
        // different candidates. For example, at 45 ticks with 3 candidates and logical index 1,
        // the first kind gives 2 mod 3 = 2 and the second gives 3 mod 3 = 0.
        return previewView.candidates().isEmpty() ? 0
                : group.cycleGroupId() >= 0
                ? Math.floorMod(this.candidateCycleTicks / 20, previewView.candidates().size())
                : Math.floorMod((this.candidateCycleTicks / 20) + group.logicalGroupIndex(), previewView.candidates().size());
    }

    private DynamicPreviewCandidatePolicy.CandidateView<LearnedRecipeDetailResponsePacket.Candidate> previewCandidates(
            LearnedRecipeDetailResponsePacket.Group group) {
        // The view is recomputed on every call, with candidates keyed by their item id.
        return DynamicPreviewCandidatePolicy.createPreviewCandidates(
                group.candidates(), LearnedRecipeDetailResponsePacket.Candidate::itemId);
    }

    private void teach(ResourceLocation recipeId) {
        // No reply is handled on this screen. The lists change only when a later search or
        // learned-list response is applied.
        ModNetwork.CHANNEL.sendToServer(new TeachRecipePacket(this.f_97732_.f_38840_, recipeId));
    }

    private String formatPos() {
        // The building position is formatted as three comma-separated coordinates.
        return this.f_97732_.getBuildingPos().m_123341_() + ", "
                + this.f_97732_.getBuildingPos().m_123342_() + ", "
                + this.f_97732_.getBuildingPos().m_123343_();
    }

    private static Component detailErrorText(String reason) {
        // Three known reason codes map to their own text. Any other reason is shown inside the
        // generic unavailable message.
        return switch (reason) {
            case "inactive_selector" -> LbaText.text("gui.learnbyanalogy.detail_inactive");
            case "detail_over_limit" -> LbaText.text("gui.learnbyanalogy.detail_over_limit");
            case "invalid_or_corrupt_detail" -> LbaText.text("gui.learnbyanalogy.detail_invalid");
            default -> LbaText.text("gui.learnbyanalogy.detail_unavailable", reason);
        };
    }

    private static String truncate(String value, int maxLength) {
        // Keeps maxLength - 3 characters and adds "...", so the result is exactly maxLength long.
        // For example, a 30-character name cut to 28 keeps 25 characters.
        return value.length() <= maxLength
                ? value : value.substring(0, maxLength - 3) + "...";
    }

    private String truncateToWidth(String value, int maxWidth) {
        // A width of zero or less gives an empty string, which happens when the geometry's
        // textWidth is clamped to 0.
        if (maxWidth <= 0) {
            return "";
        }
        if (this.f_96547_.m_92895_(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int ellipsisWidth = this.f_96547_.m_92895_(ellipsis);
        // When even the ellipsis is too wide, the ellipsis itself is clipped to the width.
        if (ellipsisWidth >= maxWidth) {
            return this.f_96547_.m_92834_(ellipsis, maxWidth);
        }
        // The value is clipped to the width left after the ellipsis, so the whole result fits
        // within maxWidth.
        return this.f_96547_.m_92834_(value, maxWidth - ellipsisWidth) + ellipsis;
    }

    private String displaySearchText() {
        return this.currentSearchText.isBlank()
                ? "<all>" : truncate(this.currentSearchText, 24);
    }

    private enum LayoutMode {
        NORMAL,
        COMPACT,
        VERY_COMPACT
    }

    /**
     * Holds panel-relative y positions for every row and label in both views, plus row strides and
     * items per page.
     */
    private record LayoutSpec(
            LayoutMode mode,
            int panelHeight, int searchRowsPerPage, int detailGroupsPerPage,
            int listTitleY, int contextY, int contextLineStride, int instructionY,
            int searchLabelY, int searchBoxY, int searchPageY, int searchRowsY,
            int searchRowStride, int searchPagerY, int learnedHeaderY,
            int detailBackY, int detailTitleY, int detailOutputY,
            int detailSummaryY, int detailStatusY, int detailGroupsLabelY,
            int detailPreviewY, int detailGridY, int detailGroupsY,
            int detailGroupStride) {
        /**
         * Eight search rows of 13 pixels from y 160 end at 264, just above the search pager at
         * 266.
         */
        private static final LayoutSpec NORMAL = new LayoutSpec(
                LayoutMode.NORMAL, 468, 8, 6,
                10, 28, 10, 84,
                122, 118, 146, 160,
                13, 266, 296, 10,
                16, 36, 42, 62,
                88, 102, 126, 142,
                38);

        /**
         * Five search rows from y 126 end at 191, above the pager at 194.
         */
        private static final LayoutSpec COMPACT = new LayoutSpec(
                LayoutMode.COMPACT, 414, 5, 5,
                8, 22, 9, 76,
                92, 88, 112, 126,
                13, 194, 224, 8,
                14, 32, 38, 58,
                80, 94, 116, 126,
                36);

        /**
         * NORMAL needs a height of 480 and COMPACT needs 426. Anything smaller gets VERY_COMPACT
         * with the panel height set to the screen height minus the margins, limited to the range 1
         * to 308. For example, a height of 300 gives 288, and 400 gives 308.
         */
        private static LayoutSpec forScreenHeight(int screenHeight, int lineHeight) {
            if (screenHeight >= NORMAL.panelHeight + VERTICAL_MARGIN * 2) {
                return NORMAL;
            }
            if (screenHeight >= COMPACT.panelHeight + VERTICAL_MARGIN * 2) {
                return COMPACT;
            }
            return veryCompact(lineHeight)
                    .withPanelHeight(Math.min(308, Math.max(
                            1, screenHeight - VERTICAL_MARGIN * 2)));
        }

        private static LayoutSpec veryCompact(int lineHeight) {
            // Positions follow the font's line height. With a line height of 9, the context lines
            // start at 18 with an 11-pixel stride, instructions sit at 41, the search box at 57
            // and its label at 61, status at 82 and rows at 97. Three 12-pixel rows then end at
            // 133, above the pager at 134.
            int contextY = 4 + lineHeight + 5;
            int contextStride = lineHeight + 2;
            int instructionY = contextY + contextStride + lineHeight + 3;
            int searchBoxY = instructionY + lineHeight + 7;
            // The label is 4 pixels below the box top. It shares the box's row and sits to its
            // left, because the box starts at x 60.
            int searchLabelY = searchBoxY + 4;
            int searchStatsY = searchBoxY + 18 + 7;
            int searchRowsY = searchStatsY + lineHeight + 6;
            int detailGroupsLabelY = 72;
            // With a line height of 9, the preview line sits at 84, the grid line at 97 and the
            // groups at 112.
            int detailPreviewY = detailGroupsLabelY + lineHeight + 3;
            int detailGridY = detailPreviewY + lineHeight + 4;
            int detailGroupsY = detailGridY + lineHeight + 6;
            return new LayoutSpec(
                    LayoutMode.VERY_COMPACT, 308, 3, 4,
                    12, contextY, contextStride, instructionY,
                    searchLabelY, searchBoxY, searchStatsY, searchRowsY,
                    12, 134, 160, 6,
                    12, 32, 38, 56,
                    detailGroupsLabelY, detailPreviewY, detailGridY,
                    detailGroupsY, 32);
        }

        private LayoutSpec withPanelHeight(int height) {
            // Returns a copy with only the panel height changed. Because bottomPagerY is derived
            // from the panel height, the pager moves with it.
            return new LayoutSpec(this.mode, height, this.searchRowsPerPage,
                    this.detailGroupsPerPage, this.listTitleY, this.contextY,
                    this.contextLineStride, this.instructionY, this.searchLabelY,
                    this.searchBoxY, this.searchPageY, this.searchRowsY,
                    this.searchRowStride, this.searchPagerY, this.learnedHeaderY,
                    this.detailBackY, this.detailTitleY, this.detailOutputY,
                    this.detailSummaryY, this.detailStatusY, this.detailGroupsLabelY,
                    this.detailPreviewY, this.detailGridY, this.detailGroupsY,
                    this.detailGroupStride);
        }

        private int learnedRowsY() {
            // The first learned row starts 28 pixels below the header, after the header and page
            // lines.
            return this.learnedHeaderY + 28;
        }

        private int bottomPagerY() {
            // A 20-pixel pager placed 22 pixels above the bottom leaves 2 pixels, the width of the
            // panel border.
            return this.panelHeight - 22;
        }

        private int headerBottom() {
            return this.mode == LayoutMode.VERY_COMPACT ? 52 : this.instructionY;
        }

        private int contentTop() {
            return this.searchRowsY - 6;
        }

        private int contentBottom() {
            return this.bottomPagerY() - 4;
        }

        private int footerTop() {
            return this.bottomPagerY();
        }

        private int footerBottom() {
            return this.bottomPagerY() + 20;
        }
    }

    /**
     * Holds panel-relative geometry for the learned list. Every row-level position is listTop plus
     * the row's index times rowStride plus a fixed offset.
     */
    private record LearnedListGeometry(
            int listTop, int listBottom,
            int rowHeight, int rowStride, int rowsPerPage,
            int cardLeft, int cardRight, int separatorRight,
            int separatorOffset, int iconX, int iconOffsetY,
            int textX, int nameBaselineOffset, int groupBaselineOffset,
            int textWidth, int buttonX, int buttonOffsetY,
            int buttonWidth, int buttonHeight) {
        private static LearnedListGeometry forLayout(
                LayoutSpec layout, int panelWidth, int lineHeight) {
            // The list starts 2 pixels above learnedRowsY and ends 4 pixels above the bottom
            // pager.
            int listTop = layout.learnedRowsY() - 2;
            int listBottom = layout.contentBottom();
            int nameBaselineOffset = 2;
            int groupBaselineOffset = nameBaselineOffset + lineHeight + 1;
            int iconOffsetY = 3;
            int buttonOffsetY = 1;
            int buttonHeight = Math.max(20, lineHeight + 6);
            // The row's content height is the tallest of the 16-pixel icon, the two text lines and
            // the button. With a line height of 9 this is max(19, 21, 21) = 21, which gives a row
            // height of 23 and a stride of 24.
            int contentBottomOffset = Math.max(iconOffsetY + 16,
                    Math.max(groupBaselineOffset + lineHeight,
                            buttonOffsetY + buttonHeight));
            int separatorOffset = contentBottomOffset + 1;
            int rowHeight = separatorOffset + 1;
            int rowStride = rowHeight + 1;
            int availableHeight = Math.max(0, listBottom - listTop);
            // At least one row per page is kept, even when there is no room, so totalPages never
            // divides by zero. In NORMAL with a line height of 9 the list runs from 322 to 442,
            // and 1 + (120 - 23) / 24 gives 5 rows.
            int rowsPerPage = availableHeight < rowHeight
                    ? 1 : 1 + (availableHeight - rowHeight) / rowStride;
            // The view button sits 58 pixels from the right edge. The separator and the text width
            // stop 4 pixels before it, giving 258 - 32 = 226 pixels of text at a panel width of
            // 320.
            int buttonX = panelWidth - 58;
            int textX = 32;
            int separatorRight = buttonX - 4;
            return new LearnedListGeometry(
                    listTop, listBottom, rowHeight, rowStride, rowsPerPage,
                    10, panelWidth - 10, separatorRight, separatorOffset,
                    12, iconOffsetY, textX, nameBaselineOffset,
                    groupBaselineOffset, Math.max(0, separatorRight - textX),
                    buttonX, buttonOffsetY, 46, buttonHeight);
        }

        private int rowTop(int visibleRow) {
            return this.listTop + visibleRow * this.rowStride;
        }

        private int rowBottom(int visibleRow) {
            return this.rowTop(visibleRow) + this.rowHeight;
        }

        private int separatorY(int visibleRow) {
            return this.rowTop(visibleRow) + this.separatorOffset;
        }

        private int iconY(int visibleRow) {
            return this.rowTop(visibleRow) + this.iconOffsetY;
        }

        private int nameBaselineY(int visibleRow) {
            return this.rowTop(visibleRow) + this.nameBaselineOffset;
        }

        private int groupBaselineY(int visibleRow) {
            return this.rowTop(visibleRow) + this.groupBaselineOffset;
        }

        private int buttonY(int visibleRow) {
            return this.rowTop(visibleRow) + this.buttonOffsetY;
        }

        private int totalPages(int entryCount) {
            // Rounds up. For example, 11 entries at 5 per page gives 3 pages, and an empty list
            // gives 0.
            return entryCount <= 0 ? 0 : ((entryCount - 1) / this.rowsPerPage) + 1;
        }

        private int startIndex(int page) {
            return page * this.rowsPerPage;
        }

        private int endIndex(int page, int entryCount) {
            return Math.min(this.startIndex(page) + this.rowsPerPage, entryCount);
        }

        private int visibleRow(int page, int entryIndex) {
            // Turns a list index into a row number on the page. It is only used for indexes
            // between startIndex and endIndex of the same page.
            return entryIndex - this.startIndex(page);
        }
    }

    private static ItemStack itemStack(String itemId) {
        // Gives the empty stack when the id does not parse or is not a registered item, so callers
        // test for an empty stack and never for null.
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        return id != null && ForgeRegistries.ITEMS.containsKey(id)
                ? new ItemStack(ForgeRegistries.ITEMS.getValue(id)) : ItemStack.f_41583_;
    }
}
