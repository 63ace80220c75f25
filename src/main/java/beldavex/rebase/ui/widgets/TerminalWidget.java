/*
 * Embeds a full terminal emulator in a widget: JediTerm's JediTerminal and TerminalTextBuffer hold
 * the screen and scrollback, a TerminalStarter moves bytes between them and a TtyConnector that is
 * created in the background, and drawContent paints the buffer every frame. Widgets are kept in
 * two static maps, one keyed by instance id and one by local id, so repeated getOrCreate calls
 * hand back the same live session. Text read from the connector is also copied to a
 * single-threaded output processor, which splits it into lines for OutputListeners, keeps scroll
 * and selection on the same text and refreshes search matches on the UI thread. GLFW key and mouse
 * input is converted to AWT-style codes and either sent to the remote program or used for local
 * selection, copy, paste, search and scrolling. Commands issued before the connector exists are
 * queued and flushed as soon as the starter is built.
 */
package beldavex.rebase.ui.widgets;

import com.jediterm.core.Color;
import com.jediterm.core.compatibility.Point;
import com.jediterm.core.input.MouseEvent;
import com.jediterm.core.input.MouseWheelEvent;
import com.jediterm.core.typeahead.TerminalTypeAheadManager;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.CursorShape;
import com.jediterm.terminal.RequestOrigin;
import com.jediterm.terminal.StyledTextConsumerAdapter;
import com.jediterm.terminal.TerminalDisplay;
import com.jediterm.terminal.TerminalExecutorServiceManager;
import com.jediterm.terminal.TerminalMode;
import com.jediterm.terminal.TerminalOutputStream;
import com.jediterm.terminal.TerminalStarter;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyBasedArrayDataStream;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.emulator.mouse.MouseFormat;
import com.jediterm.terminal.emulator.mouse.MouseMode;
import com.jediterm.terminal.model.CharBuffer;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.SelectionUtil;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalSelection;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import beldavex.rebase.backend.ExecutionProvider;
import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.backend.impl.LocalTerminalFeature;
import beldavex.rebase.feature.FeatureResolver;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.terminal.DebouncerImpl;
import beldavex.rebase.terminal.ExecutorServiceManager;
import beldavex.rebase.terminal.KeyCodeConverter;
import beldavex.rebase.terminal.RemotelySettingsProvider;
import beldavex.rebase.terminal.TerminalProcessManager;
import beldavex.rebase.terminal.TypeAheadModel;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.lwjgl.TextRendererLwjgl;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.text.FontRegistry;
import beldavex.rescreen.text.StyledText;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.IScrollable;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.MathHelper;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.Sound;
import beldavex.rescreen.util.SoundUtils;

import static org.lwjgl.glfw.GLFW.*;

/**
 * TerminalWidget is the main UI component for embedding a full terminal emulator
 * within the user interface.
 *
 * It manages the lifecycle of a terminal session, bridging the renderer,
 * input handling, state management, and backend communication via {@link TtyConnector}.
 *
 * Supports both server-specific and local (not associated with a server) terminal instances.
 */
public class TerminalWidget extends AnimatedWidget implements TerminalDisplay, IScrollable {

    // Cache for server-specific widgets. For each server, there's a one-to-one mapping
    private static final Map<String, TerminalWidget> widgetCache = new ConcurrentHashMap<>();

    // Cache for local widgets, keyed by local id.
    private static final Map<String, TerminalWidget> localWidgetCache = new ConcurrentHashMap<>();

    // The associated instance this terminal is managing.
    private final Instance instance;

    // Core components from the JediTerm library used for terminal emulation.
    private final JediTerminal myTerminal;
    /**
     * Screen lines plus scrollback history; drawContent and collectSearchMatches take its lock
     * while walking lines, and its model listener flags a repaint whenever JediTerm changes it.
     */
    private final TerminalTextBuffer myTextBuffer;

    // The starter handles the connection logic to the backend process (TtyConnector).
    private TerminalStarter myTerminalStarter;

    // self explanatory services used by JediTerm.
    private final SettingsProvider mySettingsProvider;
    /**
     * Runs the background task in startProcess and the type-ahead debouncer; shutdown asks it to
     * finish queued work and stop.
     */
    private final TerminalExecutorServiceManager myExecutorServiceManager;

    // Used to manage type-ahead prediction debouncing.
    private final TerminalTypeAheadManager typeAheadManager;

    // IPv4 Regex.
    private static final Pattern IP_PATTERN = Pattern.compile(
            "\\b(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\b"
    );
    // Cursor properties.
    private int myCursorX = 1;
    /**
     * Set by JediTerm through setCursor; drawContent treats Y as a 1-based row (it draws at row
     * myCursorY - 1) and uses X directly as the column offset.
     */
    private int myCursorY = 1;
    /**
     * The cursor bar is drawn only when this is true, the widget is focused and the view is not
     * scrolled into history.
     */
    private boolean myCursorVisible = true;

    // Scrolling state variables.
    private float scrollY = 0;
    /**
     * scrollY (the value drawn) and targetScrollY are pixel offsets up from the newest output: 0
     * shows the live screen, larger values reveal history, and both stay within 0 to historyLines
     * * 11. drawContent eases scrollY toward targetScrollY each frame.
     */
    private float targetScrollY = 0;
    /**
     * When true, new output and full-display clears snap the view back to the bottom, but new
     * output only does so if the view was already within 1 px of it.
     */
    private boolean autoScrollEnabled = true;
    /**
     * Easing factor multiplied by Config.deltaTime in drawContent; the constructor overwrites it
     * through applyConsoleSettings with a floor of 1.
     */
    private float scrollSpeed = 12.0f;

    // Selection state variables.
    private TerminalSelection mySelection;
    /**
     * Buffer coordinates of the last single left click; the selection itself is created on the
     * first drag, so a click without a drag leaves no selection.
     */
    private Point mySelectionStartPoint;

    // Repaint flag.
    private final AtomicBoolean myNeedsRepaint = new AtomicBoolean(true);

    // Calculated terminal dimensions in characters.
    private TermSize myLastTermSize;

    // Remote mouse handling.
    private MouseMode myMouseMode = MouseMode.MOUSE_REPORTING_NONE;

    // Font metric cache
    private int charWidth = -1;
    /**
     * Lets startProcess run only once; it is cleared again when no connector could be made or by
     * stopProcess, and the connector wrapper only reports disconnects while it is set.
     */
    private final AtomicBoolean hasStarted = new AtomicBoolean(false);

    // reused to reduce gc pressure
    private final StringBuilder lineBuffer = new StringBuilder(256);
    /**
     * Every OptimizedRenderer writes its text segments into this one builder, clearing it per
     * segment, so two renderers must not run at once. lineBuffer holds any text after the last
     * line break between processOutput calls and is only touched on the outputProcessor thread.
     */
    private final StringBuilder tempStringBuilder = new StringBuilder(256);

    // Listeners for output lines.
    private final CopyOnWriteArrayList<OutputListener> outputListeners = new CopyOnWriteArrayList<>();

    // Connection lost listener.
    private Consumer<String> onConnectionLost;
    // Optional per-instance terminal text decoration/rendering hook.
    private TerminalTextDecoration textDecoration;
    // Current render mouse position, updated once per frame.
    private int currentRenderMouseX;
    /**
     * Captured at the start of drawContent so text decorations drawn during the frame get the
     * current mouse position.
     */
    private int currentRenderMouseY;
    // When set, server terminals launch the server process directly.
    private boolean forceDirectLaunch = false;
    /**
     * Guards pendingCommands; with the starter recheck in executeCommand, a command either reaches
     * the live starter or lands in the queue that flushPendingCommands drains after the starter is
     * assigned.
     */
    private final Object pendingCommandLock = new Object();
    /**
     * FIFO of commands waiting for a connection; they are sent in order with CRLF appended, and
     * stopProcess discards them.
     */
    private final ArrayDeque<String> pendingCommands = new ArrayDeque<>();
    // single threaded executor so output is processed in order.
    private final ExecutorService outputProcessor = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread, so pending output work does not keep the JVM alive; shutdown stops it
        // with shutdownNow.
        Thread t = new Thread(r, "Terminal-Output-Processor");
        t.setDaemon(true);
        return t;
    });

    // Multi-click selection state.
    private long lastClickTime = 0;
    /**
     * Counts left clicks that follow each other within DOUBLE_CLICK_TIME_MS and CLICK_MAX_DIST_PX:
     * 1 starts a character selection, 2 selects a word, 3 or more select whole lines.
     */
    private int clickCount = 0;

    /**
     * Widget pixel position of the previous left click, used for the distance check of the next
     * one.
     */
    private double lastClickX = 0;
    private double lastClickY = 0;
    /**
     * Maximum gap in milliseconds between clicks that still counts as part of the same
     * multi-click.
     */
    private static final int DOUBLE_CLICK_TIME_MS = 400;
    /**
     * Compared against the squared distance, so the limit is 36 squared pixels, e.g. a move of (3,
     * 4) gives 25 and still counts.
     */
    private static final int CLICK_MAX_DIST_PX = 6;

    /**
     * At most one of these two modes is on at a time; they decide how mouseDragged grows the
     * selection.
     */
    private boolean doubleClickSelectingWords = false;
    private boolean tripleClickSelectingLine = false;
    private boolean doubleClickDrag = false;
    /**
     * Buffer position of the double click; word dragging measures direction against it, and a
     * triple-click drag reuses doubleClickAnchorLine, which the preceding second click set.
     */
    private int doubleClickAnchorCol = 0;
    private int doubleClickAnchorLine = 0;

    /**
     * Half-open column bounds of the double-clicked word, kept so dragging in either direction
     * keeps that whole word in the selection.
     */
    private int doubleClickInitialWordStart = 0;
    private int doubleClickInitialWordEnd = 0;

    // Search state.
    private final CopyOnWriteArrayList<SearchMatch> searchMatches = new CopyOnWriteArrayList<>();
    /**
     * Buffer lines holding at least one match, each added once per collection; drawContent uses it
     * to decide which lines stay undimmed.
     */
    private final CopyOnWriteArrayList<Integer> searchMatchedLines = new CopyOnWriteArrayList<>();
    /**
     * Trimmed current query; empty means search is off, and processOutput only re-collects matches
     * while it is non-empty.
     */
    private String searchQuery = "";
    /**
     * Index into searchMatches of the focused match, or -1 for none; the navigation indicator
     * shows it plus one, so it reads 0 / N before the first next.
     */
    private int searchCurrentIndex = -1;
    private boolean showSearchNav = false;
    private SquareButtonWidget searchPrevButton;
    private SquareButtonWidget searchNextButton;

    /**
     * line uses JediTerm buffer numbering, negative for history and 0 upward for the screen;
     * startCol is inclusive and endCol exclusive. Record equality lets collectSearchMatches find
     * the same match again with indexOf.
     */
    private record SearchMatch(int line, int startCol, int endCol) {}

    /**
     * Gets or creates a {@link TerminalWidget} for a specific server instance.
     * Uses a cache to ensure only one widget exists per server.
     */
    public static TerminalWidget getOrCreate(Instance instance, ExecutionProvider provider,
                                                 String localId, int x, int y, int width, int height) {
        // Local terminals (null instance) are started right away: with no localId every call
        // builds a new uncached widget, otherwise computeIfAbsent reuses the one for that id.
        // Server widgets are cached by instance id but not started here; they start later through
        // start, startServerProcess or executeCommand. Position and size only matter when a widget
        // is built; a cached widget keeps its own.
        if (instance == null) {
            if (localId == null) {
                TerminalWidget widget = new TerminalWidget(x, y, width, height, null, provider);
                widget.start();
                return widget;
            }
            // start only submits work to an executor, so calling it inside the mapping function
            // returns quickly.
            return localWidgetCache.computeIfAbsent(localId, id -> {
                TerminalWidget newWidget = new TerminalWidget(x, y, width, height, null, provider);
                newWidget.start();
                return newWidget;
            });
        }
        return widgetCache.computeIfAbsent(instance.getInstanceId(),
                id -> new TerminalWidget(x, y, width, height, instance, provider));
    }

    /**
     * Passes a null localId, so a null instance here always yields a fresh, uncached local widget.
     */
    public static TerminalWidget getOrCreate(Instance instance, ExecutionProvider provider, int x, int y, int width, int height) {
        return getOrCreate(instance, provider, null, x, y, width, height);
    }

    /**
     * Looks only in the server cache; local widgets cannot be found through it.
     */
    public static TerminalWidget getCached(String id) {
        return widgetCache.get(id);
    }

    /**
     * Overwrites any widget already stored for the id without shutting it down.
     */
    protected static void putCached(String id, TerminalWidget widget) {
        widgetCache.put(id, widget);
    }

    /**
     * Shuts down the terminal session and removes the widget from the cache.
     */
    public static void shutdown(String instanceId) {
        // Removed before shutting down so a later getOrCreate for the same id builds a fresh
        // widget instead of returning the closed one.
        TerminalWidget widget = widgetCache.remove(instanceId);
        if (widget != null) {
            widget.shutdown();
        }
    }

    /**
     * Shuts down a local terminal widget by its ID.
     */
    public static void shutdownLocal(String localId) {
        TerminalWidget widget = localWidgetCache.remove(localId);
        if (widget != null) {
            widget.shutdown();
        }
    }

    /**
     * Shuts down all active terminal sessions.
     */
    public static void shutdownAll() {
        // Each shutdown runs on the calling thread, and a local widget with a live starter pauses
        // 50 ms after sending exit, so the call takes longer with many local terminals.
        widgetCache.values().forEach(TerminalWidget::shutdown);
        widgetCache.clear();
        localWidgetCache.values().forEach(TerminalWidget::shutdown);
        localWidgetCache.clear();
    }

    /**
     * Initializes all core terminal components.
     *
     * @param x      The screen X coordinate of the widget.
     * @param y      The screen Y coordinate of the widget.
     * @param width  The width of the widget.
     * @param height The height of the widget.
     * @param instance The server instance this terminal is attached to, or null for a local terminal.
     */
    public TerminalWidget(int x, int y, int width, int height, Instance instance, ExecutionProvider executionProvider) {
        // Builds the emulator model sized from the pixel bounds; no connector exists until
        // startProcess runs.
        super(x, y, width, height, "");
        this.instance = instance;
        applyConsoleSettings();
        this.mySettingsProvider = new RemotelySettingsProvider();
        this.myExecutorServiceManager = new ExecutorServiceManager();

        // Initialize the style state and text buffers.
        StyleState styleState = new StyleState();
        styleState.setDefaultStyle(mySettingsProvider.getDefaultStyle());
        // Columns and rows come from the pixel size minus padding (4 px across, 2 px down) divided
        // by the character width and the fixed 11 px line height. Example: width 404 and char
        // width 6 gives 400 / 6 = 66 columns; height 222 gives 220 / 11 = 20 rows. tick repeats
        // this formula.
        final int termWidth = Math.max(1, (width - 4) / getCharWidth());
        final int termHeight = Math.max(1, (height - 2) / 11);
        this.myLastTermSize = new TermSize(termWidth, termHeight);
        this.myTextBuffer = new TerminalTextBuffer(termWidth, termHeight, styleState);
        // The widget is passed as the TerminalDisplay, so JediTerm calls back into setCursor,
        // scrollArea, beep and the other display methods below.
        this.myTerminal = new MyJediTerminal(this, myTextBuffer, styleState);

        // Initialize type-ahead prediction system.
        TypeAheadModel typeAheadModel = new TypeAheadModel(myTerminal, myTextBuffer, mySettingsProvider);
        this.typeAheadManager = new TerminalTypeAheadManager(typeAheadModel);
        // The debouncer runs on the executor manager and calls the type-ahead manager's debounce
        // after MAX_TERMINAL_DELAY.
        DebouncerImpl debouncer = new DebouncerImpl(typeAheadManager::debounce,
                TerminalTypeAheadManager.MAX_TERMINAL_DELAY, myExecutorServiceManager);
        typeAheadManager.setClearPredictionsDebouncer(debouncer);

        // starter will be initialized once we determine the TtyConnector
        this.myTerminalStarter = null;
        // aesthetics.
        this.enableHoverColors = false;
        this.animateElevation = false;
        this.active = true;
        this.ClickableWhenInactive = true;

        // When the text buffer model changes (e.g., new text is written), schedule a repaint.
        myTextBuffer.addModelListener(this::scheduleRepaint);
    }

    /**
     * Read once by the background task in startProcess, so it must be set before the process is
     * started to have an effect.
     */
    public void setForceDirectLaunch(boolean force) {
        this.forceDirectLaunch = force;
    }

    /**
     * Called from the connector reader when a read ends the stream ("Disconnected") or throws, and
     * from the startup task when connector creation fails; those threads are not the UI thread,
     * and the message may be null.
     */
    public void setOnConnectionLost(Consumer<String> callback) {
        this.onConnectionLost = callback;
    }

    /**
     * Sets an optional text decoration/renderer used for colorized terminal output.
     *
     * @param textDecoration Decorator implementation to run before default text drawing
     */
    public void setTextDecoration(TerminalTextDecoration textDecoration) {
        // When set, text batching is skipped in drawContent, each text segment is offered to the
        // decoration before the default drawing, and it gets first refusal on mouse clicks.
        this.textDecoration = textDecoration;
    }

    /**
     * Activates search for the specified query string.
     * Collects all matches in the history and screen buffers
     * so they can be highlighted.
     */
    public void search(String query) {
        // Null and surrounding whitespace are removed first; the index resets so the first
        // nextMatch focuses match 0.
        String q = query == null ? "" : query.trim();
        this.searchQuery = q;
        this.searchMatches.clear();
        this.searchMatchedLines.clear();
        this.searchCurrentIndex = -1;

        if (q.isEmpty()) {
            scheduleRepaint();
            return;
        }

        collectSearchMatches(q, false);
        scheduleRepaint();
    }

    /**
     * Moves to the next search match and scrolls to it.
     */
    public void nextMatch() {
        if (searchMatches.isEmpty()) return;
        // Wraps around the list: with 5 matches, index 4 goes to 0, and the starting -1 also goes
        // to 0.
        searchCurrentIndex = (searchCurrentIndex + 1) % searchMatches.size();
        SearchMatch match = searchMatches.get(searchCurrentIndex);
        scrollToMatch(match);
        scheduleRepaint();
    }

    /**
     * Moves to the previous search match and scrolls to it.
     */
    public void previousMatch() {
        if (searchMatches.isEmpty()) return;
        // Adding the size before the modulo keeps the result non-negative: with 5 matches, index 0
        // goes to (0 - 1 + 5) % 5 = 4.
        searchCurrentIndex = (searchCurrentIndex - 1 + searchMatches.size()) % searchMatches.size();
        SearchMatch match = searchMatches.get(searchCurrentIndex);
        scrollToMatch(match);
        scheduleRepaint();
    }

    /**
     * returns the amount of matches for the current search query
     */
    public int getMatchCount() {
        return searchMatches.size();
    }

    /**
     * returns the current index of the focused search result from the total amount of matches
     */
    public int getCurrentMatchIndex() {
        return searchCurrentIndex;
    }

    /**
     * Enables or disables the search navigation UI buttons.
     * @param show True to show, false to hide.
     */
    public void setShowSearchNavigation(boolean show) {
        // Turning it on creates the buttons if needed; turning it off only hides them, since
        // drawContent and mouseClicked check the flag.
        this.showSearchNav = show;
        if (showSearchNav) {
            ensureSearchNavButtons();
        }
    }

    // Lazily created helper buttons for the search navigation (next and previous)
    private void ensureSearchNavButtons() {
        // Both buttons share one image rotated opposite ways, and their click handlers call
        // previousMatch and nextMatch directly.
        if (searchPrevButton == null) {
            searchPrevButton = new SquareButtonWidget.Builder()
                    .animateElevation(false)
                    .imagePath("goforward.png")
                    .rotate(-90)
                    .onClick(this::previousMatch)
                    .build();
        }
        if (searchNextButton == null) {
            searchNextButton = new SquareButtonWidget.Builder()
                    .animateElevation(false)
                    .imagePath("goforward.png")
                    .rotate(90)
                    .onClick(this::nextMatch)
                    .build();
        }
    }

    // Helper accessors
    public boolean isTerminalReady() {
        // True only after the background startup task has assigned the starter; stopProcess and
        // shutdown make it false again.
        return myTerminalStarter != null;
    }

    public int getHistoryLinesCount() {
        return myTextBuffer.getHistoryLinesCount();
    }

    public int getCursorY() {
        return myCursorY;
    }

    public int getContentHeight() {
        // History lines times the fixed 11 px line height; screen lines are not counted, so this
        // equals the largest offset clampScroll allows.
        return myTextBuffer.getHistoryLinesCount() * 11;
    }

    public int getVisibleHeight() {
        // Subtracts 4 px, while row counts elsewhere subtract only 2 px of height.
        return getHeight() - 4;
    }

    public float getScrollOffset() {
        // Returns the eased offset currently drawn, which can lag behind the value last passed to
        // setScrollOffset.
        return scrollY;
    }

    public void setScrollOffset(float offset) {
        // Only moves the target; drawContent eases the drawn offset toward it over the next
        // frames.
        targetScrollY = offset;
        clampScroll();
    }

    public boolean canScroll() {
        return getContentHeight() > getVisibleHeight();
    }

    /**
     * Starts the terminal process and the I/O streaming, unless already started.
     */
    public void start() {
        // start and startServerProcess both go through the same once-only guard in startProcess.
        startProcess();
    }

    public void startServerProcess() {
        startProcess();
    }

    private void startProcess() {
        // getAndSet lets only the first caller through even when several threads call at once.
        if (hasStarted.getAndSet(true)) return;

        // Connector creation runs on the executor's unbounded pool, so the caller returns before a
        // connection exists.
        myExecutorServiceManager.getUnboundedExecutorService().submit(() -> {
            TtyConnector ttyConnector = null;

            try {
                // Connector sources are tried in order: direct server launch when forced, then the
                // instance's resolved TerminalFeature, then LocalTerminalFeature. Local widgets
                // have a null instance and go straight to the last one.
                if (forceDirectLaunch && instance != null) {
                    ttyConnector = TerminalProcessManager.launchServerProcessAndGetConnector(instance, myLastTermSize);
                }

                if (ttyConnector == null && instance != null) {
                    TerminalFeature feature = FeatureResolver.resolve(instance, TerminalFeature.class);
                    if (feature != null) {
                        // createTtyConnector returns Object; results that are not a TtyConnector
                        // are ignored and the next source is tried.
                        Object obj = feature.createTtyConnector(myLastTermSize.getColumns(), myLastTermSize.getRows(), s -> {});
                        if (obj instanceof TtyConnector) ttyConnector = (TtyConnector) obj;
                    }
                }

                // appendOutput only feeds OutputListeners, so this failure message reaches
                // listeners, not the terminal screen.
                if (ttyConnector == null) {
                    try {
                        Object obj = new LocalTerminalFeature(instance).createTtyConnector(myLastTermSize.getColumns(), myLastTermSize.getRows(), s -> {});
                        if (obj instanceof TtyConnector) ttyConnector = (TtyConnector) obj;
                    } catch (Throwable ignored) {
                        appendOutput("Failed to create fallback TtyConnector.\n");
                    }
                }

            } catch (Exception e) {
                // An exception from the direct launch or the feature step lands here and skips the
                // local fallback, since all steps share one try block.
                appendOutput("Failed to create TtyConnector: " + e.getMessage() + "\n");
                if (onConnectionLost != null) onConnectionLost.accept(e.getMessage());
            }

            // The wrapped connector mirrors every read into appendOutput and reports disconnects,
            // and both the starter and the data stream use it.
            if (ttyConnector != null) {
                TtyConnector wrappedConnector = getTtyConnector(ttyConnector);

                // The data stream reads from the wrapped connector and tells the type-ahead
                // manager about terminal state changes; the starter then drives the emulator from
                // it.
                this.myTerminalStarter = new TerminalStarter(
                        myTerminal,
                        wrappedConnector,
                        new TtyBasedArrayDataStream(wrappedConnector, typeAheadManager::onTerminalStateChanged),
                        typeAheadManager,
                        myExecutorServiceManager
                );

                // Filter out Device Attributes responses so they don't reach the shell
                myTerminal.setTerminalOutput(new TerminalOutputStream() {
                    @Override
                    public void sendBytes(@NotNull byte[] response, boolean userInput) {
                        // Response bytes are turned into a String with the platform default
                        // charset only for the check; a response containing the sequence is
                        // dropped whole, including any other bytes in it.
                        if (response.length > 0) {
                            String s = new String(response);
                            if (s.contains("\u001B[?6c")) return;
                            myTerminalStarter.sendBytes(response, userInput);
                        }
                    }

                    @Override
                    public void sendString(@NotNull String string, boolean userInput) {
                        if (string.contains("\u001B[?6c")) return;
                        myTerminalStarter.sendString(string, userInput);
                    }
                });

                // Queued commands are sent through the starter before its start call, in the order
                // they were queued.
                flushPendingCommands();
                myTerminalStarter.start();
            } else {
                // Clearing the flag lets a later start or executeCommand try again.
                hasStarted.set(false);
            }
        });
    }

    private void flushPendingCommands() {
        // Reading the field once into a local means a concurrent stopProcess that nulls it cannot
        // break the loop partway.
        TerminalStarter starter = this.myTerminalStarter;
        if (starter == null) return;
        synchronized (pendingCommandLock) {
            while (!pendingCommands.isEmpty()) {
                String command = pendingCommands.pollFirst();
                // Blank entries are skipped; every other command gets CRLF appended, as in
                // executeCommand.
                if (command != null && !command.isBlank()) {
                    starter.sendString(command + "\r\n", true);
                }
            }
        }
    }

    @NotNull
    private TtyConnector getTtyConnector(TtyConnector ttyConnector) {
        // Every method but read forwards unchanged to the real connector.
        final TtyConnector finalTtyConnector = ttyConnector;
        TtyConnector wrappedConnector = new TtyConnector() {
            @Override public void close() { finalTtyConnector.close(); }
            @Override public String getName() { return finalTtyConnector.getName(); }
            @Override public int read(char[] buf, int offset, int length) throws IOException {
                try {
                    // Characters read are copied to appendOutput before JediTerm sees them, so
                    // listeners receive the raw text, escape sequences included, split into lines
                    // by processOutput.
                    int read = finalTtyConnector.read(buf, offset, length);
                    if (read > 0) {
                        String s = new String(buf, offset, read);
                        appendOutput(s);
                    }
                    // A read of -1 marks end of stream and is reported as "Disconnected" only
                    // while hasStarted is set.
                    if (read == -1 && hasStarted.get() && onConnectionLost != null) {
                        onConnectionLost.accept("Disconnected");
                    }
                    return read;
                } catch (IOException e) {
                    if (hasStarted.get() && onConnectionLost != null) {
                        onConnectionLost.accept(e.getMessage());
                    }
                    // Rethrown after the callback so JediTerm's reading ends as it would without
                    // the wrapper.
                    throw e;
                }
            }
            @Override public void write(byte[] bytes) throws IOException { finalTtyConnector.write(bytes); }
            @Override public boolean isConnected() { return finalTtyConnector.isConnected(); }
            @Override public void resize(@NotNull TermSize termSize) { finalTtyConnector.resize(termSize); }
            @Override public int waitFor() throws InterruptedException { return finalTtyConnector.waitFor(); }
            @Override public boolean ready() throws IOException { return finalTtyConnector.ready(); }
            @Override public void write(String string) throws IOException { finalTtyConnector.write(string); }
        };
        return wrappedConnector;
    }

    /**
     * Does nothing before a connection; the sequences are sent with userInput false.
     */
    public void enableMouseReporting() {
        if (myTerminalStarter != null) {
            // SGR mouse mode for precise coordinates, plus button, drag and any-motion tracking.
            myTerminalStarter.sendString("\u001B[?1006h", false);
            myTerminalStarter.sendString("\u001B[?1000h", false);
            myTerminalStarter.sendString("\u001B[?1002h", false);
            myTerminalStarter.sendString("\u001B[?1003h", false);
        }
    }

    private void scheduleRepaint() {
        // Only sets the flag; drawContent clears it at the start of each frame and draws every
        // frame either way.
        myNeedsRepaint.set(true);
    }

    /**
     * Shuts down the terminal process and releases all associated resources.
     */
    public void shutdown() {
        // A local terminal with a live starter is sent exit and given 50 ms before its connector
        // closes; server terminals are closed straight away. Any exception while sending is
        // ignored so the rest of the shutdown still runs.
        try { if (this.instance == null && myTerminalStarter != null) {
            myTerminalStarter.sendString("exit\r\n", true);
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        } } catch(Exception ignored) {}
        if (myTerminalStarter != null) {
            myTerminalStarter.close();
            myTerminalStarter = null;
        }
        // The executor manager finishes work already queued, while shutdownNow drops output not
        // yet processed and interrupts the output thread.
        myExecutorServiceManager.shutdownWhenAllExecuted();
        outputProcessor.shutdownNow();
    }

    /**
     * Queues the given text for processing on the output thread.
     * The text is split into lines which are passed to the output listeners.
     */
    public void appendOutput(String text) {
        // Null is ignored; each call is queued on the single output thread, so text is processed
        // in the order it was read.
        if (text != null) {
            outputProcessor.submit(() -> {
                processOutput(text);
            });
        }
    }

    /**
     * Runs only on the output thread; it gathers whole lines for listeners, then fixes scroll,
     * search and selection for the new output.
     */
    private void processOutput(String text) {
        if (text == null) return;

        // Used at the end to shift the selection by the number of lines that moved into history.
        final int linesBefore = myTextBuffer.getHistoryLinesCount();
        // The view counts as at the bottom when within 1 px, so sub-pixel easing still snaps back.
        final boolean wasAtBottom = scrollY <= 1.0f;

        lineBuffer.append(text);

        // Each '\n' or '\r' ends a line, so CRLF yields the text and then an empty piece that
        // trimming discards. Example: "ab\r\ncd" emits "ab" and leaves "cd" in lineBuffer until a
        // terminator arrives in a later call.
        int p = 0;
        while (p < lineBuffer.length()) {
            int eol = -1;
            for (int i = p; i < lineBuffer.length(); i++) {
                if (lineBuffer.charAt(i) == '\n' || lineBuffer.charAt(i) == '\r') {
                    eol = i;
                    break;
                }
            }

            if (eol == -1) break;

            // The terminator is part of the substring and trimming removes it along with leading
            // and trailing whitespace; empty lines are not sent to listeners.
            String line = lineBuffer.substring(p, eol + 1).trim();
            if (!line.isEmpty()) {
                if (Config.obfuscate) {
                    line = obfuscateIps(line);
                }
                for (OutputListener l : outputListeners) {
                    // An exception from one listener is swallowed so the others and the rest of
                    // the output still run.
                    try { l.onOutput(line); } catch (Exception ignored) {}
                }
            }
            p = eol + 1;
        }

        // Only the consumed prefix is deleted; a trailing partial line stays for the next call.
        if (p > 0) lineBuffer.delete(0, p);

        // Keeps following live output only if the user had not scrolled up before this text
        // arrived.
        if (autoScrollEnabled && wasAtBottom) {
            scrollToBottom();
        }

        // Matches are recollected with preserveCurrent true, so the focused match stays on the
        // same text when it still exists.
        if (!searchQuery.isEmpty()) {
            // on the UI thread, which draws and steps through the matches
            ScreenManager.getInstance().execute(() -> collectSearchMatches(searchQuery, true));
        }

        if (mySelection != null) {
            int linesAfter = myTextBuffer.getHistoryLinesCount();
            int delta = Math.max(0, linesAfter - linesBefore);

            if (delta > 0) {
                Point s = mySelection.getStart();
                Point e = mySelection.getEnd();
                mySelection = new TerminalSelection(new Point(s.x, s.y - delta));
                mySelection.updateEnd(new Point(e.x, e.y - delta));
            }
        }
    }

    private String obfuscateIps(String line) {
        return IP_PATTERN.matcher(line).replaceAll("§k$1§r.§k$2§r.§k$3§r.§k$4§r");
    }

    private void collectSearchMatches(String query, boolean preserveCurrent) {
        // Lowercasing both sides with Locale.ROOT makes the match case-insensitive without
        // depending on the default locale.
        String q = query.toLowerCase(Locale.ROOT);
        int oldIndex = searchCurrentIndex;
        // Captured before the lists are cleared so it can be located again by value afterwards.
        SearchMatch currentMatch = preserveCurrent && oldIndex >= 0 && oldIndex < searchMatches.size()
                ? searchMatches.get(oldIndex) : null;

        searchMatches.clear();
        searchMatchedLines.clear();
        if (!preserveCurrent) searchCurrentIndex = -1;
        // Both lists are already cleared, so an empty query ends with no matches; this return
        // skips the repaint at the end.
        if (q.isEmpty()) return;

        // The lock stops the emulator from changing lines while they are scanned.
        myTextBuffer.lock();
        try {
            final int historyCount = myTextBuffer.getHistoryLinesCount();
            for (int row = 0; row < historyCount; row++) {
                String lineText = myTextBuffer.getHistoryBuffer().getLine(row).getText();
                if (lineText.isEmpty()) continue;
                String lower = lineText.toLowerCase(Locale.ROOT);
                int from = 0;
                boolean lineMatched = false;
                // History rows map to negative buffer lines: with 100 history lines, row 0 (the
                // oldest) becomes -100 and row 99 becomes -1.
                int bufferLine = row - historyCount;
                while (true) {
                    int idx = lower.indexOf(q, from);
                    if (idx < 0) break;
                    searchMatches.add(new SearchMatch(bufferLine, idx, idx + q.length()));
                    lineMatched = true;
                    // The next search starts after the whole match, so matches never overlap: "aa"
                    // in "aaa" is found once, at column 0.
                    from = idx + q.length();
                }
                if (lineMatched) searchMatchedLines.add(bufferLine);
            }
            final int screenCount = myTextBuffer.getScreenLinesCount();
            // Screen lines keep their own indexes, 0 to screenCount - 1, as buffer lines.
            for (int bufferLine = 0; bufferLine < screenCount; bufferLine++) {
                String lineText = myTextBuffer.getScreenBuffer().getLine(bufferLine).getText();
                if (lineText.isEmpty()) continue;
                String lower = lineText.toLowerCase(Locale.ROOT);
                int from = 0;
                boolean lineMatched = false;
                while (true) {
                    int idx = lower.indexOf(q, from);
                    if (idx < 0) break;
                    searchMatches.add(new SearchMatch(bufferLine, idx, idx + q.length()));
                    lineMatched = true;
                    from = idx + q.length();
                }
                if (lineMatched) searchMatchedLines.add(bufferLine);
            }
        } finally {
            myTextBuffer.unlock();
        }

        // If the old focused match still exists, its new index is kept; otherwise the old index is
        // clamped to the new size, e.g. old index 7 with 5 matches becomes 4.
        if (preserveCurrent) {
            if (searchMatches.isEmpty()) searchCurrentIndex = -1;
            else if (currentMatch != null) {
                int idx = searchMatches.indexOf(currentMatch);
                if (idx >= 0) searchCurrentIndex = idx;
                else if (oldIndex >= 0) searchCurrentIndex = Math.min(oldIndex, searchMatches.size() - 1);
            } else if (oldIndex >= 0) searchCurrentIndex = Math.min(oldIndex, searchMatches.size() - 1);
        }
        scheduleRepaint();
    }

    /** Scroll so the given search match is centered vertically in the visible area. */
    private void scrollToMatch(SearchMatch match) {
        if (match == null) return;
        int lineHeight = 11;
        // Number of lines in the history above the screen
        int historyCount = myTextBuffer.getHistoryLinesCount();
        // Available rows on screen
        int visibleLines = Math.max(1, (getHeight() - 2) / lineHeight);
        // Buffer line for the match (negative for history, 0..N for screen)
        int targetBufferLine = match.line;
        // We want to center the line
        int topBufferLine = targetBufferLine - Math.max(0, visibleLines / 2);
        // Scrolled lines are the negation of the top buffer line, because history lines are
        // negative.
        int linesScrolled = -topBufferLine;
        // Clamp
        linesScrolled = Math.max(0, Math.min(linesScrolled, historyCount));
        // Only the target moves; drawContent eases the view there.
        targetScrollY = linesScrolled * lineHeight;
    }

    private boolean hasSearchMatches() {
        return !searchMatches.isEmpty();
    }

    /**
     * Eases the scroll, then draws backgrounds, text, search dimming, the selection, the cursor
     * and the search bar, all clipped to the content area.
     */
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        this.currentRenderMouseX = mouseX;
        this.currentRenderMouseY = mouseY;
        // Clamping first covers history that shrank since the last frame, for example after a
        // clear.
        clampScroll();
        // Moves a fraction of the remaining distance each frame. Example: scrollSpeed 12 and
        // deltaTime 0.05 give step 0.6, so a gap of 100 px closes by 60 px this frame; capping the
        // step at 1 prevents overshoot, and gaps of 0.5 px or less snap.
        float diff = targetScrollY - scrollY;
        float step = scrollSpeed * Config.deltaTime;
        if (Math.abs(diff) <= 0.5f) scrollY = targetScrollY;
        else scrollY += diff * Math.min(1.0f, step);

        myNeedsRepaint.getAndSet(false);

        final int padding = 2;
        int contentHeight = getHeight() - padding;
        int contentY = getY() + padding;

        // line height in pixels
        int lineHeight = 11;
        // The clip is inset horizontally by the padding, but vertically starts at the widget top
        // rather than contentY.
        ctx.enableScissor(getX() + padding, getY(), getX() + getWidth() - padding, contentY + contentHeight);

        myTextBuffer.lock();
        try {
            // Whole lines scrolled go to JediTerm as a negative origin, and the remainder shifts
            // every row in pixels. Example: scrollY 25.5 gives 2 lines, subPixel (int)(25.5 - 22)
            // = 3, and an origin of -2.
            final int linesScrolled = (int) Math.floor(scrollY / lineHeight);
            final int subPixel = (int) (scrollY - (linesScrolled * lineHeight));
            final int scrollOrigin = -linesScrolled;
            final int baseX = getX() + padding;
            final int charW = getCharWidth();
            // full size buffer
            final int fullColumns = myLastTermSize.getColumns();
            final int fullRows = myLastTermSize.getRows();

            // Backgrounds are drawn in a full pass before any text, so a later background fill
            // never covers text. Each pass asks for two lines more than fit, so rows shifted by
            // subPixel are still drawn.
            OptimizedRenderer backgroundRenderer = new OptimizedRenderer(ctx, contentY, contentHeight, lineHeight, padding, true, subPixel);
            myTextBuffer.processHistoryAndScreenLines(scrollOrigin, contentHeight / lineHeight + 2, backgroundRenderer);
            backgroundRenderer.flushBackgroundRun();
            // Batching starts only when no decoration is set and the renderer is the LWJGL one,
            // and endTextBatch runs in finally so a failing pass does not leave a batch open.
            boolean textBatched = textDecoration == null && beginTextBatch();
            try {
                OptimizedRenderer foregroundRenderer = new OptimizedRenderer(ctx, contentY, contentHeight, lineHeight, padding, false, subPixel);
                myTextBuffer.processHistoryAndScreenLines(scrollOrigin, contentHeight / lineHeight + 2, foregroundRenderer);
            } finally {
                if (textBatched) endTextBatch();
            }
            // selection and search highlight
            if (mySelection != null) {
                Point s = mySelection.getStart();
                Point e = mySelection.getEnd();
                int startLine = Math.min(s.y, e.y);
                int endLine = Math.max(s.y, e.y);
                int startCol = s.y <= e.y ? s.x : e.x;
                int endCol = s.y <= e.y ? e.x : s.x;
                // dim lines without matches
                if (hasSearchMatches()) {
                    SearchMatch currentMatch = searchCurrentIndex >= 0 && searchCurrentIndex < searchMatches.size()
                            ? searchMatches.get(searchCurrentIndex) : null;
                    int currentMatchLine = currentMatch != null ? currentMatch.line : Integer.MIN_VALUE;
                    for (int lineOnScreen = 0; lineOnScreen < fullRows; lineOnScreen++) {
                        // Maps the screen row to a buffer line: with 3 lines scrolled, row 0 shows
                        // buffer line -3.
                        int bufferLine = lineOnScreen - linesScrolled;
                        boolean hasMatch = searchMatchedLines.contains(bufferLine);
                        boolean isSelectedLine = bufferLine >= startLine && bufferLine <= endLine;
                        boolean isCurrentMatchLine = bufferLine == currentMatchLine;
                        if (!hasMatch && !isSelectedLine && !isCurrentMatchLine) {
                            int dimY = contentY + lineOnScreen * lineHeight + subPixel;
                            int dimX2 = baseX + fullColumns * charW;
                            ctx.fill(baseX, dimY - 1, dimX2, dimY + lineHeight - 1, 0x99000000);
                        }
                    }

                    // The focused match line gets a light overlay, then the match span itself is
                    // inverted, at startCol * charW to endCol * charW.
                    if (currentMatchLine != Integer.MIN_VALUE) {
                        int lineOnScreen = currentMatchLine + linesScrolled;
                        if (lineOnScreen >= 0 && lineOnScreen < fullRows) {
                            int lineY = contentY + lineOnScreen * lineHeight + subPixel;
                            int x2 = baseX + fullColumns * charW;
                            ctx.fill(baseX, lineY - 1, x2, lineY + lineHeight - 1, 0x40FFFFFF);
                        }
                    }

                    if (currentMatchLine != Integer.MIN_VALUE) {
                        int lineOnScreen = currentMatchLine + linesScrolled;
                        if (lineOnScreen >= 0 && lineOnScreen < fullRows && searchCurrentIndex >= 0 && searchCurrentIndex < searchMatches.size()) {
                            SearchMatch match = searchMatches.get(searchCurrentIndex);
                            int lineY = contentY + lineOnScreen * lineHeight + subPixel;
                            int mx1 = baseX + match.startCol * charW;
                            int mx2 = baseX + match.endCol * charW;
                            ctx.drawInvertedRect(mx1, lineY - 1, mx2, lineY + lineHeight - 1);
                        }
                    }
                }
                // invert colors of the selection
                for (int bl = startLine; bl <= endLine; bl++) {
                    int selStartCol = (bl == startLine) ? startCol : 0;
                    int selEndCol = (bl == endLine) ? endCol : fullColumns;
                    selStartCol = Math.max(0, Math.min(selStartCol, fullColumns));
                    selEndCol = Math.max(0, Math.min(selEndCol, fullColumns));
                    int lineOnScreen = bl + linesScrolled;
                    if (lineOnScreen < 0 || lineOnScreen >= fullRows) continue;
                    int lineY = contentY + lineOnScreen * lineHeight + subPixel;
                    int x1 = baseX + selStartCol * charW;
                    int x2 = baseX + selEndCol * charW;
                    ctx.drawInvertedRect(x1, lineY - 1, x2, lineY + lineHeight - 1);
                }
            } else if (hasSearchMatches()) {
                // dim lines without matches
                SearchMatch currentMatch = searchCurrentIndex >= 0 && searchCurrentIndex < searchMatches.size()
                        ? searchMatches.get(searchCurrentIndex) : null;
                // Same dimming and focused-match highlight as the branch above, without the
                // exception for selected lines.
                int currentMatchLine = currentMatch != null ? currentMatch.line : Integer.MIN_VALUE;
                for (int lineOnScreen = 0; lineOnScreen < fullRows; lineOnScreen++) {
                    int bufferLine = lineOnScreen - linesScrolled;
                    boolean hasMatch = searchMatchedLines.contains(bufferLine);
                    boolean isCurrentMatchLine = bufferLine == currentMatchLine;
                    if (!hasMatch && !isCurrentMatchLine) {
                        int dimY = contentY + lineOnScreen * lineHeight + subPixel;
                        int dimX2 = baseX + fullColumns * charW;
                        ctx.fill(baseX, dimY - 1, dimX2, dimY + lineHeight - 1, 0x99000000);
                    }
                }

                // keep whole line slightly brighter than dimmed matched lines.
                if (currentMatchLine != Integer.MIN_VALUE) {
                    int lineOnScreen = currentMatchLine + linesScrolled;
                    if (lineOnScreen >= 0 && lineOnScreen < fullRows) {
                        int lineY = contentY + lineOnScreen * lineHeight + subPixel;
                        int x2 = baseX + fullColumns * charW;
                        ctx.fill(baseX, lineY - 1, x2, lineY + lineHeight - 1, 0x40FFFFFF);
                    }
                }
                // keep the current single match highlight visible and bright.
                if (currentMatchLine != Integer.MIN_VALUE) {
                    int lineOnScreen = currentMatchLine + linesScrolled;
                    if (lineOnScreen >= 0 && lineOnScreen < fullRows && searchCurrentIndex >= 0 && searchCurrentIndex < searchMatches.size()) {
                        SearchMatch match = searchMatches.get(searchCurrentIndex);
                        int lineY = contentY + lineOnScreen * lineHeight + subPixel;
                        int mx1 = baseX + match.startCol * charW;
                        int mx2 = baseX + match.endCol * charW;
                        ctx.drawInvertedRect(mx1, lineY - 1, mx2, lineY + lineHeight - 1);
                    }
                }
            }
            // cursor render if were focused
            if (myCursorVisible && isFocused() && linesScrolled == 0) {
                // The cursor is only drawn while not scrolled, so its row is myCursorY - 1 on the
                // live screen; it is a 1 px bar at column myCursorX, skipped when it falls outside
                // the content height.
                int cursorScreenY = contentY + (myCursorY - 1) * lineHeight + subPixel;
                if (cursorScreenY >= contentY && cursorScreenY < contentY + contentHeight) {
                    ctx.fill(baseX + (myCursorX * charW), cursorScreenY - 1,
                            baseX + (myCursorX * charW) + 1, cursorScreenY - 1 + lineHeight,
                            ThemeManager.getColor(ThemeColor.cursorAnimated));
                }
            }
        } finally {
            myTextBuffer.unlock();
        }
        
        // search navigation bar
        if (showSearchNav && hasSearchMatches()) {
            ensureSearchNavButtons();
            String indicator = (getCurrentMatchIndex() + 1) + " / " + getMatchCount();
            int indicatorW = TextRenderer.tr.getWidth(indicator);
            int nextX = getX() + getWidth() - searchNextButton.getWidth() - 2;
            int prevX = nextX - searchPrevButton.getWidth() - 1;
            int indicatorX = prevX - indicatorW - 4;
            int btnY = getY() + 2;

            searchNextButton.setPosition(nextX, btnY);
            searchPrevButton.setPosition(prevX, btnY);
            ctx.drawText(indicator, indicatorX, btnY + 2, ThemeManager.getColor(ThemeColor.text), true);
            searchPrevButton.render(ctx, mouseX, mouseY, 0);
            searchNextButton.render(ctx, mouseX, mouseY, 0);
        }
        ctx.disableScissor();
    }

    /**
     * Called on the output thread with each trimmed, non-empty line of process output.
     */
    public interface OutputListener {
        void onOutput(String line);
    }

    // Adds a new OutputListener to the console output listeners list
    public void addOutputListener(OutputListener listener) {
        // The copy-on-write list lets listeners be added or removed while processOutput iterates;
        // null is ignored, and adding the same listener twice makes it fire twice.
        if (listener != null) outputListeners.add(listener);
    }

    // Removes a given OutputListener from the console output listeners list
    public void removeOutputListener(OutputListener listener) {
        if (listener != null) outputListeners.remove(listener);
    }

    @Override
    public void tick() {
        // Refreshes theme colours each tick, then recomputes the grid size with the same formula
        // as the constructor.
        super.tick();
        // Update widget colors from theme.
        this.borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        this.outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        this.bgColor = ThemeManager.getColor(ThemeColor.innerBackground);

        // recalculate terminal dimensions if the widget size has changed.
        int newTermWidth = Math.max(1, (getWidth() - 4) / getCharWidth());
        int newTermHeight = Math.max(1, (getHeight() - 2) / 11);
        TermSize newTermSize = new TermSize(newTermWidth, newTermHeight);

        // Before a connection the size goes straight to the emulator; startProcess then creates
        // the connector with myLastTermSize, so the process starts at the current size.
        if (!newTermSize.equals(myLastTermSize)) {
            myLastTermSize = newTermSize;
            // Notify the terminal session of the new size.
            if (myTerminalStarter != null) {
                myTerminalStarter.postResize(newTermSize, RequestOrigin.User);
            } else {
                myTerminal.resize(newTermSize, RequestOrigin.User);
            }
        }
    }

    /**
     * Measured once from "R" in the mono font, or the default font if none is registered, then
     * cached for the widget's lifetime.
     */
    private int getCharWidth() {
        if (charWidth == -1) {
            if (FontRegistry.MONO_FONT != null) {
                charWidth = TextRenderer.tr.getWidth("R", FontRegistry.MONO_FONT);
            } else {
                charWidth = TextRenderer.tr.getWidth("R");
            }
        }
        return charWidth;
    }

    /**
     * The selected text comes from JediTerm's SelectionUtil over the buffer; the §k and §r markers
     * are stripped before it reaches the clipboard, and an empty selection copies nothing.
     */
    private void handleCopy() {
        if (mySelection != null) {
            String selectedText = SelectionUtil.getSelectionText(mySelection.getStart(), mySelection.getEnd(), myTextBuffer);
            if (!selectedText.isEmpty()) {
                String cleanText = selectedText.replaceAll("§k|§r", "");
                FileUtils.setClipboard(cleanText);
                scheduleRepaint();
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handlers are tried in order: text decoration, search buttons, then the widget's own hit
        // test; only the last starts terminal click handling.
        if (textDecoration != null && textDecoration.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (showSearchNav && hasSearchMatches()) {
            ensureSearchNavButtons();
            if (searchPrevButton.mouseClicked(mouseX, mouseY, button)) return true;
            if (searchNextButton.mouseClicked(mouseX, mouseY, button)) return true;
        }
        if (super.mouseClicked(mouseX, mouseY, button)) {
            if (myTerminalStarter != null) {
                int awtModifiers = getCurrentModifiers();
                // Screen coordinates (visible cells, ignoring scroll) go to the emulator, while
                // the selection below uses buffer coordinates that include scroll.
                Point p = panelToScreenCoords(mouseX, mouseY);
                MouseEvent event = createJediTermMouseEvent(button, awtModifiers);

                // Buttons other than left, right and middle map to -1 and are not passed to the
                // emulator.
                if (event.getButtonCode() != -1) {
                    myTerminal.mousePressed(p.x, p.y, event);
                }

                // Only the left button changes the selection, and only once the terminal is
                // connected.
                if (button == 0) {
                    // timing for double clicks and triple clicks
                    long now = System.currentTimeMillis();
                    double dx = mouseX - lastClickX;
                    double dy = mouseY - lastClickY;
                    double distSq = dx * dx + dy * dy;

                    // Example: a click at (100, 50) followed 300 ms later by one at (103, 54) has
                    // squared distance 9 + 16 = 25, within 36, so it counts as the next click of
                    // the sequence.
                    if (now - lastClickTime <= DOUBLE_CLICK_TIME_MS && distSq <= CLICK_MAX_DIST_PX * CLICK_MAX_DIST_PX) {
                        clickCount++;
                    } else {
                        clickCount = 1;
                    }
                    lastClickTime = now;
                    lastClickX = mouseX;
                    lastClickY = mouseY;

                    // determine selection mode based on contiguous clicking
                    Point bp = panelToBufferCoords(mouseX, mouseY);
                    if (clickCount == 1) {
                        // Begin normal character selection (single click).
                        mySelectionStartPoint = bp;
                        mySelection = null;
                        doubleClickSelectingWords = false;
                        tripleClickSelectingLine = false;
                        scheduleRepaint();
                    } else if (clickCount == 2) {
                        // Double-click word under cursor.
                        int[] bounds = getWordBoundaries(bp.y, bp.x);
                        // getWordBoundaries returns [start, end) columns, so the selection covers
                        // exactly the word or the run of non-word characters under the click.
                        mySelection = new TerminalSelection(new Point(bounds[0], bp.y));
                        mySelection.updateEnd(new Point(bounds[1], bp.y));
                        doubleClickSelectingWords = true;
                        tripleClickSelectingLine = false;
                        doubleClickDrag = false;
                        doubleClickAnchorCol = bp.x;
                        doubleClickAnchorLine = bp.y;
                        doubleClickInitialWordStart = bounds[0];
                        doubleClickInitialWordEnd = bounds[1];
                        scheduleRepaint();
                    } else {
                        // Triple click selects the entire line.
                        mySelection = new TerminalSelection(new Point(0, bp.y));
                        // Third and later clicks select the whole line from column 0 to the column
                        // count.
                        mySelection.updateEnd(new Point(myLastTermSize.getColumns(), bp.y));
                        tripleClickSelectingLine = true;
                        doubleClickSelectingWords = false;
                        doubleClickDrag = false;
                        scheduleRepaint();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The return value tells the caller whether a batch actually began, so endTextBatch is only
     * called to match one.
     */
    private static boolean beginTextBatch() {
        if (TextRenderer.tr instanceof TextRendererLwjgl lwjgl) {
            lwjgl.beginBatch();
            return true;
        }
        return false;
    }

    private static void endTextBatch() {
        if (TextRenderer.tr instanceof TextRendererLwjgl lwjgl) {
            lwjgl.endBatch();
        }
    }

    /**
     * Keeps the alpha channel along with red, green and blue.
     */
    private com.jediterm.core.Color fromAwtColor(java.awt.Color color) {
        return new com.jediterm.core.Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // While focused the release is consumed even when not connected; with copy-on-select,
        // releasing after building a selection copies it.
        if (isFocused()) {
            if (myTerminalStarter != null) {
                int awtModifiers = getCurrentModifiers();
                Point p = panelToScreenCoords(mouseX, mouseY);
                MouseEvent event = createJediTermMouseEvent(button, awtModifiers);

                if (event.getButtonCode() != -1) {
                    myTerminal.mouseReleased(p.x, p.y, event);
                }

                if (mySettingsProvider.copyOnSelect() && mySelection != null) {
                    handleCopy();
                }
            }
            super.mouseReleased(mouseX, mouseY, button);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Builds a GLFW modifier mask from the widget's current key state and converts it, because the
     * mouse callbacks here do not receive modifiers.
     */
    private int getCurrentModifiers() {
        int glfwModifiers = 0;
        if (hasShiftDown()) glfwModifiers |= GLFW_MOD_SHIFT;
        if (hasControlDown()) glfwModifiers |= GLFW_MOD_CONTROL;
        if (hasAltDown()) glfwModifiers |= GLFW_MOD_ALT;
        return KeyCodeConverter.toAwtModifiers(glfwModifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags only act while focused, reach the emulator only when connected, and only the left
        // button changes the selection.
        if (isFocused()) {
            if (myTerminalStarter != null) {
                int awtModifiers = getCurrentModifiers();
                Point screenCoords = panelToScreenCoords(mouseX, mouseY);
                MouseEvent event = createJediTermMouseEvent(button, awtModifiers);

                if (event.getButtonCode() != -1) {
                    myTerminal.mouseDragged(screenCoords.x, screenCoords.y, event);
                }

                // selection drag
                if (button == 0) {
                    Point bufferCoords = panelToBufferCoords(mouseX, mouseY);

                    if (doubleClickSelectingWords) {
                        // Extend by word boundaries from the anchor word.
                        int[] curBounds = getWordBoundaries(bufferCoords.y, bufferCoords.x);
                        // If on the same line as anchor, order by column; otherwise by line.
                        if (bufferCoords.y == doubleClickAnchorLine) {
                            if (bufferCoords.x >= doubleClickAnchorCol) {
                                mySelection = new TerminalSelection(new Point(doubleClickInitialWordStart, doubleClickAnchorLine));
                                mySelection.updateEnd(new Point(curBounds[1], bufferCoords.y));
                            } else {
                                mySelection = new TerminalSelection(new Point(curBounds[0], bufferCoords.y));
                                mySelection.updateEnd(new Point(doubleClickInitialWordEnd, doubleClickAnchorLine));
                            }
                        } else if (bufferCoords.y > doubleClickAnchorLine) {
                            mySelection = new TerminalSelection(new Point(doubleClickInitialWordStart, doubleClickAnchorLine));
                            mySelection.updateEnd(new Point(curBounds[1], bufferCoords.y));
                        } else {
                            mySelection = new TerminalSelection(new Point(curBounds[0], bufferCoords.y));
                            mySelection.updateEnd(new Point(doubleClickInitialWordEnd, doubleClickAnchorLine));
                        }
                        doubleClickDrag = true;
                        scheduleRepaint();
                    } else if (tripleClickSelectingLine) {
                        // Selects whole lines from the anchor line to the pointer's line, in
                        // either direction.
                        int startLine = Math.min(doubleClickAnchorLine, bufferCoords.y);
                        int endLine = Math.max(doubleClickAnchorLine, bufferCoords.y);
                        mySelection = new TerminalSelection(new Point(0, startLine));
                        mySelection.updateEnd(new Point(myLastTermSize.getColumns(), endLine));
                        scheduleRepaint();
                    } else if (mySelectionStartPoint != null) {
                        // The selection is created on the first drag after a single click,
                        // starting at the click point.
                        if (mySelection == null) {
                            mySelection = new TerminalSelection(mySelectionStartPoint);
                        }

                        mySelection.updateEnd(bufferCoords);
                        scheduleRepaint();
                    }
                }
            }
            super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Converts widget pixels to a buffer cell. Example: widget at (10, 20), char width 6, mouse at
     * (45, 50): column (45 - 12) / 6 = 5, row floor((50 - 22) / 11) = 2; with scrollY 33 (3 lines)
     * that is buffer line -1. Both values are clamped to the grid, so dragging outside the widget
     * stays on its edges.
     */
    private Point panelToBufferCoords(double mouseX, double mouseY) {
        int padding = 2;
        int lineHeight = 11;
        int charWidth = getCharWidth();
        int charX = (int) ((mouseX - (getX() + padding)) / charWidth);
        charX = Math.max(0, Math.min(charX, myLastTermSize.getColumns() - 1));

        int lineOnScreen = (int) Math.floor((mouseY - (getY() + padding)) / lineHeight);
        lineOnScreen = Math.max(0, Math.min(lineOnScreen, myLastTermSize.getRows() - 1));

        int scrolledLines = (int) Math.floor(scrollY / lineHeight);
        int bufferLine = lineOnScreen - scrolledLines;

        return new Point(charX, bufferLine);
    }

    /**
     * Handles mouse wheel scrolling. If a remote application (like less or vim)
     * has enabled mouse reporting, it forwards the scroll event to the remote terminal.
     * Otherwise, it scrolls the local view.
     */
    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        // Wheel handling has three tiers: report to a program that enabled mouse reporting (unless
        // Shift is held), send arrow keys in the alternate screen, or scroll the local view.
        if (isMouseOver(mouseX, mouseY)) {
            // mouse reporting takes priority over alt screen scrolling
            int awtModifiers = getCurrentModifiers();
            if (myMouseMode != MouseMode.MOUSE_REPORTING_NONE && myTerminalStarter != null && (awtModifiers & java.awt.event.InputEvent.SHIFT_MASK) == 0) {
                Point p = panelToScreenCoords(mouseX, mouseY);
                // Each wheel unit sends three events, at least one: 1.0 gives 3, and 0.2 gives
                // max(1, 0.6) = 1.
                int scrollCount = (int) Math.max(1, Math.abs(verticalAmount) * 3);
                for (int i = 0; i < scrollCount; i++) {
                    // Screen cells are 0-based, while SGR mouse coordinates start at 1, hence the
                    // +1.
                    String seq = encodeMouseWheelSGR(p.x + 1, p.y + 1, verticalAmount > 0);
                    myTerminalStarter.sendString(seq, false);
                }
                return true;
            }

            // alt screen buffer scrolling
            if (myTextBuffer.isUsingAlternateBuffer() && myTerminalStarter != null) {
                // In the alternate screen the wheel becomes up or down arrow presses, three per
                // unit rounded, and at least one for any non-zero amount: 1.0 gives 3, 0.1 rounds
                // to 0 and is raised to 1.
                byte[] arrowKeys;
                if (verticalAmount > 0) {
                    arrowKeys = myTerminal.getCodeForKey(java.awt.event.KeyEvent.VK_UP, 0);
                } else {
                    arrowKeys = myTerminal.getCodeForKey(java.awt.event.KeyEvent.VK_DOWN, 0);
                }
                if (arrowKeys != null) {
                    int linesToScrollPerTick = 3;
                    int keyPressCount = (int) Math.round(Math.abs(verticalAmount) * linesToScrollPerTick);
                    if (keyPressCount == 0 && verticalAmount != 0) keyPressCount = 1;
                    for (int i = 0; i < keyPressCount; i++) {
                        myTerminalStarter.sendBytes(arrowKeys, false);
                    }
                }
                return true;
            }
            // everything failed, so we just scroll our own buffer.
            targetScrollY += (float) (verticalAmount * 11);
            // A positive amount (wheel up) moves 11 px per unit further into history.
            clampScroll();
            return true;
        }
        return false;
    }

    /**
     * Same conversion as panelToBufferCoords without the scroll offset, giving a 0-based visible
     * cell.
     */
    private Point panelToScreenCoords(double mouseX, double mouseY) {
        int padding = 2;
        int lineHeight = 11;
        int charWidth = getCharWidth();
        int charX = (int) ((mouseX - (getX() + padding)) / charWidth);
        charX = Math.max(0, Math.min(charX, myLastTermSize.getColumns() - 1));
        int charY = (int) Math.floor((mouseY - (getY() + padding)) / lineHeight);
        charY = Math.max(0, Math.min(charY, myLastTermSize.getRows() - 1));
        return new Point(charX, charY);
    }

    /**
     * True when connected, a program has set a mouse mode or the alternate screen is active, and
     * Shift is not held.
     */
    private boolean isRemoteMouseAction(int button, int awtModifiers) {
        return myTerminalStarter != null &&
                (myMouseMode != MouseMode.MOUSE_REPORTING_NONE || myTextBuffer.isUsingAlternateBuffer()) &&
                (awtModifiers & java.awt.event.InputEvent.SHIFT_MASK) == 0;
    }

    private MouseEvent createJediTermMouseEvent(int button, int awtModifiers) {
        // GLFW numbers left, right, middle as 0, 1, 2, while the emulator expects left, middle,
        // right as 0, 1, 2, so right and middle swap.
        int jediButton = switch (button) {
            case 0 -> 0; // left
            case 1 -> 2; // right
            case 2 -> 1; // middle
            default -> -1;
        };
        return new MouseEvent(jediButton, awtModifiers);
    }

    private MouseWheelEvent createJediTermMouseWheelEvent(double verticalAmount, int awtModifiers) {
        int jediButton = (verticalAmount > 0) ? 5 : 4; // 5 for wheel up, 4 for wheel down
        return new MouseWheelEvent(jediButton, awtModifiers);
    }

    private String encodeMouseWheelSGR(int x, int y, boolean scrollUp) {
        // SGR mode buttons for wheel: 64 = up, 65 = down
        int button = scrollUp ? 64 : 65;
        return "\u001B[<" + button + ";" + x + ";" + y + "M";
    }

    /**
     * True only when Alt is held with neither Ctrl nor Shift.
     */
    private boolean isAltPressedOnly(int awtModifiers) {
        return (awtModifiers & java.awt.event.InputEvent.ALT_DOWN_MASK) != 0 &&
                (awtModifiers & java.awt.event.InputEvent.CTRL_MASK) == 0 &&
                (awtModifiers & java.awt.event.InputEvent.SHIFT_MASK) == 0;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Unfocused widgets pass key presses on; otherwise keys are tried in order: Tab, unmapped
        // keys, Escape, copy and paste shortcuts, emulator key codes, Alt prefixes, Ctrl letters,
        // then the base widget.
        if (!isFocused()) return false;

        // GLFW key codes and modifiers become AWT values, which the emulator's getCodeForKey
        // expects.
        int awtKeyCode = KeyCodeConverter.toAwtKeyCode(keyCode);
        int awtModifiers = KeyCodeConverter.toAwtModifiers(modifiers);

        // tab
        if (keyCode == GLFW_KEY_TAB) {
            // jediterm handler
            byte[] code = myTerminal.getCodeForKey(java.awt.event.KeyEvent.VK_TAB, awtModifiers);
            // Tab is sent before the copy and paste checks; when not connected it falls through to
            // the checks below.
            if (code != null && myTerminalStarter != null) {
                myTerminalStarter.sendBytes(code, true);
                return true;
            }

            // fall back to the raw tab byte
            if (myTerminalStarter != null) {
                myTerminalStarter.sendBytes(new byte[]{9}, true);
                return true;
            }
        }

        // default
        if (awtKeyCode == 0) {
            // Printable GLFW key codes 32 to 126 equal their ASCII values, which match the AWT
            // codes for letters and digits, so they are used as they are; other unmapped keys go
            // to the base widget.
            if (keyCode >= 32 && keyCode <= 126) {
                awtKeyCode = keyCode;
            } else {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        }

        // capture escape too
        if (keyCode == GLFW_KEY_ESCAPE) {
            // Escape is sent the same way as Tab, with the raw byte 27 as fallback when the
            // emulator gives no code.
            byte[] code = myTerminal.getCodeForKey(java.awt.event.KeyEvent.VK_ESCAPE, awtModifiers);
            if (code != null && myTerminalStarter != null) {
                myTerminalStarter.sendBytes(code, true);
                return true;
            }
            if (myTerminalStarter != null) {
                myTerminalStarter.sendBytes(new byte[]{27}, true);
                return true;
            }
        }

        // copy/paste shortcuts
        if (keyCode != GLFW_KEY_ESCAPE && keyCode != GLFW_KEY_TAB && handleAction(awtKeyCode, awtModifiers)) {
            return true;
        }

        // Keys with an emulator sequence (arrows, function keys and the like) are sent as user
        // input, and typing can snap the view to the bottom.
        byte[] code = myTerminal.getCodeForKey(awtKeyCode, awtModifiers);
        if (code != null && myTerminalStarter != null) {
            myTerminalStarter.sendBytes(code, true);
            if (mySettingsProvider.scrollToBottomOnTyping()) {
                scrollToBottom();
            }
            return true;
        }

        // With alt-sends-escape, Alt plus a letter or digit sends ESC followed by the key code;
        // the key is consumed even when not connected.
        if (isAltPressedOnly(awtModifiers) && mySettingsProvider.altSendsEscape()) {
            char c = (char) awtKeyCode;
            if (Character.isLetterOrDigit(c)) {
                if (myTerminalStarter != null) myTerminalStarter.sendString(new String(new char[]{'\u001b', (char) awtKeyCode}), true);
                return true;
            }
        }

        // ctrl+letter sends the matching control character
        if ((awtModifiers & java.awt.event.InputEvent.CTRL_MASK) != 0 && awtKeyCode >= 'A' && awtKeyCode <= 'Z') {
            // Maps letters to control bytes 1 to 26. Example: Ctrl+D is 'D' (68) - 'A' (65) + 1 =
            // 4.
            char controlChar = (char) (awtKeyCode - 'A' + 1);
            if (myTerminalStarter != null) myTerminalStarter.sendBytes(new byte[]{(byte) controlChar}, true);
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Ctrl+V always pastes; Ctrl+C is claimed only when there is a selection to copy.
     */
    private boolean handleAction(int code, int modifiers) {
        if ((modifiers & java.awt.event.InputEvent.CTRL_MASK) != 0 &&
                code == java.awt.event.KeyEvent.VK_C && mySelection != null) {
            handleCopy();
            return true;
        }
        if ((modifiers & java.awt.event.InputEvent.CTRL_MASK) != 0 &&
                code == java.awt.event.KeyEvent.VK_V) {
            handlePaste();
            return true;
        }
        return false;
    }
    // Renders background runs, text segments and box-drawing glyphs from the terminal buffer.
    private class OptimizedRenderer extends StyledTextConsumerAdapter {
        /**
         * One renderer is made per pass in drawContent; JediTerm calls consume for each styled run
         * of a visible line, and drawBackground picks whether the pass fills backgrounds or draws
         * text.
         */
        private final IDrawContext ctx;
        private final int contentY;
        private final int contentHeight;
        private final int lineHeight;
        private final int padding;
        private final boolean drawBackground;
        /**
         * State of the open background run, in columns on one pixel row; all are reset to null or
         * -1 when no run is open.
         */
        private Color currentBgColor = null;
        private int runStartColumn = -1;
        private int runEndColumn = -1;
        private int runLineY = -1;
        /**
         * Shares the widget's tempStringBuilder instead of allocating one per pass.
         */
        private final StringBuilder textBuilder = tempStringBuilder;
        private int textStartX = -1;
        private final int subPixelOffset;
        private final int baseX;
        private final int charWidth;
        private final Color defaultTextColor;
        private final SettingsProvider settingsProvider;

        OptimizedRenderer(IDrawContext ctx, int contentY, int contentHeight, int lineHeight, int padding, boolean drawBackground, int subPixelOffset) {
            this.ctx = ctx;
            this.contentY = contentY;
            this.contentHeight = contentHeight;
            this.lineHeight = lineHeight;
            this.padding = padding;
            this.drawBackground = drawBackground;
            this.subPixelOffset = subPixelOffset;
            this.baseX = TerminalWidget.this.getX() + padding;
            this.charWidth = TerminalWidget.this.getCharWidth();
            this.settingsProvider = TerminalWidget.this.mySettingsProvider;
            // Text colour for runs with no foreground style; java.awt.Color(int) ignores the alpha
            // byte and makes the colour opaque.
            this.defaultTextColor = TerminalWidget.this.fromAwtColor(new java.awt.Color(ThemeManager.getColor(ThemeColor.text)));
        }

        /**
         * Fills the whole run with one rectangle offset by -1 px like every row, then clears the
         * run; it does nothing when no run is open.
         */
        public void flushBackgroundRun() {
            if (currentBgColor != null) {
                int startX = baseX + (runStartColumn * charWidth);
                int endX = baseX + (runEndColumn * charWidth);
                ctx.fill(startX, runLineY - 1, endX, runLineY + lineHeight - 1, currentBgColor.getRGB());
            }
            currentBgColor = null;
            runStartColumn = -1;
            runEndColumn = -1;
            runLineY = -1;
        }
        @Override
        public void consume(int x, int bufferLine, @NotNull TextStyle style, @NotNull CharBuffer characters, int startRow) {
            // The row index is the distance from the first requested line: with startRow -2,
            // buffer line -1 is row 1, drawn at contentY + 11 + subPixel.
            int lineY = this.contentY + (bufferLine - startRow) * this.lineHeight + this.subPixelOffset;
            // Runs outside the content height are skipped, and any open run is flushed so it does
            // not join across the gap.
            if (lineY + this.lineHeight < this.contentY || lineY >= this.contentY + this.contentHeight) {
                flushBackgroundRun();
                return;
            }
            if (this.drawBackground) {
                // background pass batches contiguous color streaks
                Color background = style.getBackground() != null ? this.settingsProvider.getTerminalColorPalette().getBackground(style.getBackground()) : null;
                // A run grows only with the same colour, on the same pixel row, starting exactly
                // where the run ended. Example: red at column 0 length 5, then red at column 5
                // length 5, become one fill from column 0 to 10.
                if (background == null || !background.equals(this.currentBgColor) || lineY != this.runLineY || x != this.runEndColumn) {
                    flushBackgroundRun();
                    if (background != null) {
                        this.currentBgColor = background;
                        this.runStartColumn = x;
                        this.runLineY = lineY;
                    }
                }
                if (this.currentBgColor != null) {
                    this.runEndColumn = x + characters.length();
                }
            } else {
                Color foreground = style.getForeground() != null
                        ? this.settingsProvider.getTerminalColorPalette().getForeground(style.getForeground())
                        : this.defaultTextColor;
                int fgRgb = foreground.getRGB();
                boolean useShadow = Config.shadow;
                boolean shouldObfuscate = Config.obfuscate;
                textBuilder.setLength(0);
                textStartX = -1;
                // Splits runs around box-drawing characters: "ab─cd" at column x draws "ab" at x,
                // a line in cell x + 2 and "cd" at x + 3.
                for (int i = 0; i < characters.length(); i++) {
                    char c = characters.charAt(i);
                    if (isBoxDrawingChar(c)) {
                        flushTextSegment(bufferLine, lineY, fgRgb, useShadow, shouldObfuscate);
                        drawBoxDrawingChar(c, x + i, lineY, fgRgb);
                    } else {
                        if (textBuilder.isEmpty()) textStartX = x + i;
                        textBuilder.append(characters.charAt(i));
                    }
                    // A segment is drawn when the next character is a box glyph or the run ends.
                    if (i + 1 >= characters.length() || isBoxDrawingChar(characters.charAt(i + 1))) {
                        flushTextSegment(bufferLine, lineY, fgRgb, useShadow, shouldObfuscate);
                    }
                }
            }
        }

        /**
         * Draws the pending segment at textStartX columns from the left edge and clears it; an
         * empty builder draws nothing.
         */
        private void flushTextSegment(int bufferLine, int lineY, int fgRgb, boolean useShadow, boolean shouldObfuscate) {
            if (textBuilder.isEmpty()) return;

            String text = textBuilder.toString();
            if (shouldObfuscate) {
                text = obfuscateIps(text);
            }
            StyledText styledText = new StyledText(text, fgRgb, FontRegistry.MONO_FONT);
            int drawX = baseX + (textStartX * charWidth);
            // The decoration gets the segment first; default styled text is drawn only when it
            // returns false.
            if (!drawTerminalTextDecoration(ctx, text, bufferLine, drawX, lineY, fgRgb)) {
                ctx.drawStyledText(styledText, drawX, lineY, 0,useShadow);
            }
            textBuilder.setLength(0);
        }

        // lets the text decoration draw the segment; false means default drawing is used
        private boolean drawTerminalTextDecoration(IDrawContext ctx, String text, int bufferLine, int x, int y, int fgRgb) {
            if (textDecoration == null) return false;
            return textDecoration.draw(new TerminalTextDecoration.TerminalTextDecorationContext(
                    ctx, text, bufferLine, x, y, fgRgb, charWidth, lineHeight,
                    currentRenderMouseX, currentRenderMouseY
            ));
        }

        @Override
        public void consumeQueue(int x, int y, int nulIndex, int startRow) {
            flushBackgroundRun();
        }

        //  Box drawing / block glyph support
        private boolean isBoxDrawingChar(char c) {
            // U+2500..U+257F (box drawing) + U+2580..U+259F (block elements, except the shades U+2591..U+2593)
            // also U+2B1D (black very small square)
            return (c >= 0x2500 && c <= 0x257F) || (c >= 0x2580 && c <= 0x259F && (c < 0x2591 || c > 0x2593)) || (c == 0x2B1D);
        }

        //  Box line drawing primitives
        private void hLineLight(int x1, int x2, int y, int color) { ctx.fill(x1, y, x2, y + 1, color); }
        /**
         * Light strokes are 1 px, heavy strokes 2 px straddling the coordinate, and double strokes
         * two 1 px lines with a 2 px gap around it.
         */
        private void vLineLight(int x, int y1, int y2, int color) { ctx.fill(x, y1, x + 1, y2, color); }
        private void hLineHeavy(int x1, int x2, int y, int color) { ctx.fill(x1, y - 1, x2, y + 1, color); }
        private void vLineHeavy(int x, int y1, int y2, int color) { ctx.fill(x - 1, y1, x + 1, y2, color); }
        private void hLineDouble(int x1, int x2, int y, int color) { ctx.fill(x1, y - 2, x2, y - 1, color); ctx.fill(x1, y + 1, x2, y + 2, color); }
        private void vLineDouble(int x, int y1, int y2, int color) { ctx.fill(x - 2, y1, x - 1, y2, color); ctx.fill(x + 1, y1, x + 2, y2, color); }

        /**
         * Draws the glyph from rectangles within its cell: xP to r across, cY to btm down, with
         * the centre at cnX, cnY. Corner and tee glyphs draw half strokes from the centre to the
         * edges they connect; characters with no case draw nothing.
         */
        private void drawBoxDrawingChar(char c, int gridX, int lineY, int cr) {
            // Example: base 12, char width 6, line height 11, lineY 100, cell 3 gives xP 30, r 36,
            // cY 99, btm 110, cnX 33, cnY 104.
            int xP = baseX + (gridX * charWidth);
            // The -1 matches the row offset used for backgrounds and highlights, so glyphs line up
            // with fills.
            int cY = lineY - 1;
            int cW = charWidth, lH = lineHeight;
            int cnX = xP + cW / 2, cnY = cY + lH / 2, r = xP + cW, btm = cY + lH;
            switch (c) {
                case 0x2500, 0x2504, 0x2506, 0x254C -> hLineLight(xP, r, cnY, cr);                    // ─
                case 0x2501, 0x2508, 0x250A, 0x254D -> hLineHeavy(xP, r, cnY, cr);                    // ━
                case 0x2502, 0x2505, 0x2507, 0x254E -> vLineLight(cnX, cY, btm, cr);                   // │
                case 0x2503, 0x2509, 0x250B, 0x254F -> vLineHeavy(cnX, cY, btm, cr);                   // ┃
                case 0x250C, 0x256D         -> { vLineLight(cnX, cnY, btm, cr); hLineLight(cnX, r, cnY, cr); }     // ┌
                case 0x250D                 -> { vLineHeavy(cnX, cnY, btm, cr); hLineLight(cnX, r, cnY, cr); }     // ┍
                case 0x250E                 -> { vLineLight(cnX, cnY, btm, cr); hLineHeavy(cnX, r, cnY, cr); }     // ┎
                case 0x250F                 -> { vLineHeavy(cnX, cnY, btm, cr); hLineHeavy(cnX, r, cnY, cr); }     // ┏
                case 0x2510, 0x256E         -> { vLineLight(cnX, cnY, btm, cr); hLineLight(xP, cnX, cnY, cr); }    // ┐
                case 0x2511                 -> { vLineHeavy(cnX, cnY, btm, cr); hLineLight(xP, cnX, cnY, cr); }    // ┑
                case 0x2512                 -> { vLineLight(cnX, cnY, btm, cr); hLineHeavy(xP, cnX, cnY, cr); }    // ┒
                case 0x2513                 -> { vLineHeavy(cnX, cnY, btm, cr); hLineHeavy(xP, cnX, cnY, cr); }    // ┓
                case 0x2514, 0x2570         -> { vLineLight(cnX, cY, cnY, cr); hLineLight(cnX, r, cnY, cr); }      // └
                case 0x2515                 -> { vLineHeavy(cnX, cY, cnY, cr); hLineLight(cnX, r, cnY, cr); }      // ┕
                case 0x2516                 -> { vLineLight(cnX, cY, cnY, cr); hLineHeavy(cnX, r, cnY, cr); }      // ┖
                case 0x2517, 0x251B         -> { vLineHeavy(cnX, cY, cnY, cr); hLineHeavy(cnX, r, cnY, cr); }      // ┗ ┛
                case 0x2518, 0x256F         -> { vLineLight(cnX, cY, cnY, cr); hLineLight(xP, cnX, cnY, cr); }     // ┘
                case 0x2519                 -> { vLineHeavy(cnX, cY, cnY, cr); hLineLight(xP, cnX, cnY, cr); }     // ┙
                case 0x251A                 -> { vLineLight(cnX, cY, cnY, cr); hLineHeavy(xP, cnX, cnY, cr); }     // ┚
                case 0x251C                 -> { vLineLight(cnX, cY, btm, cr); hLineLight(cnX, r, cnY, cr); }      // ├
                case 0x251D                 -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(cnX, r, cnY, cr); }      // ┝
                case 0x251E                 -> { vLineLight(cnX, cY, btm, cr); hLineHeavy(cnX, r, cnY, cr); }      // ┞
                case 0x251F, 0x2523         -> { vLineHeavy(cnX, cY, btm, cr); hLineHeavy(cnX, r, cnY, cr); }      // ┟ ┣
                case 0x2520                 -> { vLineHeavy(cnX, cY, cnY, cr); vLineLight(cnX, cnY, btm, cr); hLineLight(cnX, r, cnY, cr); }           // ┠
                case 0x2521                 -> { vLineLight(cnX, cY, cnY, cr); vLineHeavy(cnX, cnY, btm, cr); hLineLight(cnX, r, cnY, cr); }           // ┡
                case 0x2522                 -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(cnX, r, cnY, cr); hLineLight(xP, cnX, cnY, cr); }            // ┢
                case 0x2524                 -> { vLineLight(cnX, cY, btm, cr); hLineLight(xP, cnX, cnY, cr); }     // ┤
                case 0x2525                 -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(xP, cnX, cnY, cr); }     // ┥
                case 0x2526                 -> { vLineLight(cnX, cY, btm, cr); hLineHeavy(xP, cnX, cnY, cr); }     // ┦
                case 0x2527                 -> { vLineHeavy(cnX, cY, cnY, cr); vLineLight(cnX, cnY, btm, cr); hLineLight(xP, cnX, cnY, cr); }           // ┧
                case 0x2528                 -> { vLineLight(cnX, cY, cnY, cr); vLineHeavy(cnX, cnY, btm, cr); hLineLight(xP, cnX, cnY, cr); }           // ┨
                case 0x2529, 0x252F, 0x253D -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(xP, r, cnY, cr); }       // ┩ ┯ ┽
                case 0x252A, 0x253E         -> { vLineLight(cnX, cY, btm, cr); hLineHeavy(xP, r, cnY, cr); }       // ┪ ┾
                case 0x252B                 -> { vLineHeavy(cnX, cY, btm, cr); hLineHeavy(xP, cnX, cnY, cr); }     // ┫
                case 0x252C                 -> { vLineLight(cnX, cnY, btm, cr); hLineLight(xP, r, cnY, cr); }      // ┬
                case 0x252D                 -> { vLineHeavy(cnX, cnY, btm, cr); hLineLight(xP, r, cnY, cr); }      // ┭
                case 0x252E, 0x2530         -> { vLineLight(cnX, cnY, btm, cr); hLineHeavy(xP, r, cnY, cr); }      // ┮ ┰
                case 0x2531                 -> { vLineHeavy(cnX, cnY, btm, cr); hLineLight(xP, cnX, cnY, cr); hLineHeavy(cnX, r, cnY, cr); }            // ┱
                case 0x2532                 -> { vLineHeavy(cnX, cnY, btm, cr); hLineHeavy(xP, cnX, cnY, cr); hLineLight(cnX, r, cnY, cr); }            // ┲
                case 0x2533                 -> { vLineHeavy(cnX, cnY, btm, cr); hLineHeavy(xP, r, cnY, cr); }      // ┳
                case 0x2534                 -> { vLineLight(cnX, cY, cnY, cr); hLineLight(xP, r, cnY, cr); }       // ┴
                case 0x2535                 -> { vLineHeavy(cnX, cY, cnY, cr); hLineLight(xP, r, cnY, cr); }       // ┵
                case 0x2536, 0x2539         -> { vLineLight(cnX, cY, cnY, cr); hLineHeavy(xP, r, cnY, cr); }       // ┶ ┹
                case 0x2537                 -> { vLineHeavy(cnX, cY, cnY, cr); hLineLight(xP, r, cnY, cr); hLineHeavy(cnX, r, cnY, cr); }             // ┷
                case 0x2538                 -> { vLineHeavy(cnX, cY, cnY, cr); hLineHeavy(xP, r, cnY, cr); hLineLight(xP, cnX, cnY, cr); }             // ┸
                case 0x253A, 0x253B         -> { vLineHeavy(cnX, cY, cnY, cr); hLineHeavy(xP, r, cnY, cr); }       // ┺ ┻
                case 0x253C                 -> { vLineLight(cnX, cY, btm, cr); hLineLight(xP, r, cnY, cr); }       // ┼
                case 0x253F                 -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(cnX, r, cnY, cr); hLineHeavy(xP, cnX, cnY, cr); }             // ┿
                case 0x2540                 -> { vLineHeavy(cnX, cY, btm, cr); hLineHeavy(cnX, r, cnY, cr); hLineLight(xP, cnX, cnY, cr); }             // ╀
                case 0x2541                 -> { vLineLight(cnX, cY, btm, cr); hLineHeavy(xP, r, cnY, cr); vLineHeavy(cnX, cnY, btm, cr); }             // ╁
                case 0x2542                 -> { vLineLight(cnX, cY, btm, cr); hLineHeavy(xP, r, cnY, cr); vLineHeavy(cnX, cY, cnY, cr); }              // ╂
                case 0x2543                 -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(xP, r, cnY, cr); vLineLight(cnX, cnY, btm, cr); }             // ╃
                case 0x2544                 -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(xP, r, cnY, cr); vLineLight(cnX, cY, cnY, cr); }              // ╄
                case 0x2545, 0x2546         -> { vLineLight(cnX, cY, btm, cr); hLineHeavy(xP, r, cnY, cr); vLineHeavy(cnX, cY, btm, cr); }              // ╅ ╆
                case 0x2547                 -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(xP, r, cnY, cr); hLineHeavy(xP, cnX, cnY, cr); }              // ╇
                case 0x2548                 -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(xP, r, cnY, cr); hLineHeavy(cnX, r, cnY, cr); }               // ╈
                case 0x2549, 0x254A         -> { vLineHeavy(cnX, cY, btm, cr); hLineLight(xP, r, cnY, cr); hLineHeavy(xP, r, cnY, cr); }                // ╉ ╊
                case 0x254B                 -> { vLineHeavy(cnX, cY, btm, cr); hLineHeavy(xP, r, cnY, cr); }       // ╋
                case 0x2550 -> hLineDouble(xP, r, cnY, cr);                                            // ═
                case 0x2551 -> vLineDouble(cnX, cY, btm, cr);                                          // ║
                case 0x2552 -> { vLineLight(cnX, cnY, btm, cr); hLineDouble(cnX, r, cnY, cr); }                 // ╒
                case 0x2553 -> { vLineLight(cnX, cnY, btm, cr); hLineDouble(xP, cnX, cnY, cr); }                 // ╓
                case 0x2554 -> { vLineDouble(cnX, cnY, btm, cr); hLineDouble(cnX, r, cnY, cr); }                 // ╔
                case 0x2555 -> { vLineDouble(cnX, cnY, btm, cr); hLineLight(xP, cnX, cnY, cr); }                 // ╕
                case 0x2556 -> { vLineDouble(cnX, cnY, btm, cr); hLineHeavy(xP, cnX, cnY, cr); }                 // ╖
                case 0x2557 -> { vLineDouble(cnX, cnY, btm, cr); hLineDouble(xP, cnX, cnY, cr); }                // ╗
                case 0x2558 -> { vLineLight(cnX, cY, cnY, cr); hLineDouble(cnX, r, cnY, cr); }                   // ╘
                case 0x2559 -> { vLineLight(cnX, cY, cnY, cr); hLineDouble(xP, cnX, cnY, cr); }                  // ╙
                case 0x255A -> { vLineDouble(cnX, cY, cnY, cr); hLineDouble(cnX, r, cnY, cr); }                 // ╚
                case 0x255B -> { vLineDouble(cnX, cY, cnY, cr); hLineLight(cnX, r, cnY, cr); }                   // ╛
                case 0x255C -> { vLineDouble(cnX, cY, cnY, cr); hLineHeavy(cnX, r, cnY, cr); }                   // ╜
                case 0x255D -> { vLineDouble(cnX, cY, cnY, cr); hLineDouble(xP, cnX, cnY, cr); }                 // ╝
                case 0x255E -> { vLineLight(cnX, cY, btm, cr); hLineDouble(cnX, r, cnY, cr); }                   // ╞
                case 0x255F -> { vLineLight(cnX, cY, btm, cr); hLineDouble(xP, cnX, cnY, cr); }                  // ╟
                case 0x2560 -> { vLineDouble(cnX, cY, btm, cr); hLineDouble(cnX, r, cnY, cr); }                  // ╠
                case 0x2561 -> { vLineDouble(cnX, cY, btm, cr); hLineLight(xP, cnX, cnY, cr); }                  // ╡
                case 0x2562 -> { vLineDouble(cnX, cY, btm, cr); hLineHeavy(xP, cnX, cnY, cr); }                  // ╢
                case 0x2563 -> { vLineDouble(cnX, cY, btm, cr); hLineDouble(xP, cnX, cnY, cr); }                 // ╣
                case 0x2564 -> { vLineLight(cnX, cnY, btm, cr); hLineDouble(xP, r, cnY, cr); }                   // ╤
                case 0x2565 -> { vLineLight(cnX, cY, cnY, cr); hLineDouble(xP, r, cnY, cr); }                    // ╥
                case 0x2566 -> { vLineDouble(cnX, cnY, btm, cr); hLineDouble(xP, r, cnY, cr); }                  // ╦
                case 0x2567 -> { vLineDouble(cnX, cY, cnY, cr); hLineLight(xP, r, cnY, cr); }                    // ╧
                case 0x2568 -> { vLineDouble(cnX, cY, cnY, cr); hLineHeavy(xP, r, cnY, cr); }                    // ╨
                case 0x2569 -> { vLineDouble(cnX, cY, cnY, cr); hLineDouble(xP, r, cnY, cr); }                   // ╩
                case 0x256A -> { vLineLight(cnX, cY, btm, cr); hLineDouble(xP, r, cnY, cr); }                    // ╪
                case 0x256B -> { vLineDouble(cnX, cY, btm, cr); hLineLight(xP, r, cnY, cr); }                    // ╫
                case 0x256C -> { vLineDouble(cnX, cY, btm, cr); hLineDouble(xP, r, cnY, cr); }                   // ╬
                case 0x2574 -> hLineLight(xP, cnX, cnY, cr);      // ╴
                case 0x2575 -> vLineLight(cnX, btm, cY, cr);      // ╵
                case 0x2576 -> hLineLight(cnX, r, cnY, cr);       // ╶
                case 0x2577 -> vLineLight(cnX, cY, cnY, cr);      // ╷
                case 0x2578 -> hLineHeavy(xP, cnX, cnY, cr);      // ╸
                case 0x2579 -> vLineHeavy(cnX, btm, cY, cr);      // ╹
                case 0x257A -> hLineHeavy(cnX, r, cnY, cr);       // ╺
                case 0x257B -> vLineHeavy(cnX, cY, cnY, cr);      // ╻
                case 0x257C -> { hLineLight(xP, cnX, cnY, cr); hLineHeavy(cnX, r, cnY, cr); }  // ╼
                case 0x257D -> { vLineLight(cnX, cY, cnY, cr); vLineHeavy(cnX, cnY, btm, cr); } // ╽
                case 0x257E -> { hLineHeavy(xP, cnX, cnY, cr); hLineLight(cnX, r, cnY, cr); }  // ╾
                case 0x257F -> { vLineHeavy(cnX, cY, cnY, cr); vLineLight(cnX, cnY, btm, cr); } // ╿
                case 0x2580 -> ctx.fill(xP, cY, r, cnY, cr);            // ▀ upper half
                case 0x2581 -> ctx.fill(xP, btm - lH / 8, r, btm, cr);  // ▁
                // Partial blocks use integer fractions of the line height: with 11 px, lH / 4 = 2,
                // so this fills the bottom 2 px.
                case 0x2582 -> ctx.fill(xP, btm - lH / 4, r, btm, cr);
                case 0x2583 -> ctx.fill(xP, btm - lH * 3 / 8, r, btm, cr);
                case 0x2584 -> ctx.fill(xP, cnY, r, btm, cr);           // ▄ lower half
                case 0x2585 -> ctx.fill(xP, btm - lH * 5 / 8, r, btm, cr);
                case 0x2586 -> ctx.fill(xP, btm - lH * 3 / 4, r, btm, cr);
                case 0x2587 -> ctx.fill(xP, btm - lH * 7 / 8, r, btm, cr);
                case 0x2588 -> ctx.fill(xP, cY, r, btm, cr);            // █ full block
                // Partial left blocks use integer fractions of the width: with 6 px, 6 * 7 / 8 = 5
                // px.
                case 0x2589 -> ctx.fill(xP, cY, xP + cW * 7 / 8, btm, cr);
                case 0x258A -> ctx.fill(xP, cY, xP + cW * 3 / 4, btm, cr);
                case 0x258B -> ctx.fill(xP, cY, xP + cW * 5 / 8, btm, cr);
                case 0x258C -> ctx.fill(xP, cY, cnX, btm, cr);           // ▌ left half
                case 0x258D -> ctx.fill(xP, cY, xP + cW * 3 / 8, btm, cr);
                case 0x258E -> ctx.fill(xP, cY, xP + cW / 4, btm, cr);
                case 0x258F -> ctx.fill(xP, cY, xP + cW / 8, btm, cr);
                case 0x2590 -> ctx.fill(cnX, cY, r, btm, cr);           // ▐ right half
                case 0x2594 -> ctx.fill(xP, cY, r, cY + lH / 8, cr);    // ▔
                case 0x2595 -> ctx.fill(r - cW / 8, cY, r, btm, cr);    // ▕
                case 0x2596 -> ctx.fill(xP, cnY, cnX, btm, cr);         // ▖
                case 0x2597 -> ctx.fill(cnX, cnY, r, btm, cr);          // ▗
                case 0x2598 -> ctx.fill(xP, cY, cnX, cnY, cr);          // ▘
                case 0x2599 -> { ctx.fill(xP, cY, cnX, btm, cr); ctx.fill(cnX, cnY, r, btm, cr); }  // ▙
                case 0x259A -> { ctx.fill(xP, cY, cnX, cnY, cr); ctx.fill(cnX, cnY, r, btm, cr); }  // ▚
                case 0x259B -> { ctx.fill(xP, cY, r, cnY, cr); ctx.fill(xP, cnY, cnX, btm, cr); }  // ▛
                case 0x259C -> { ctx.fill(xP, cY, r, cnY, cr); ctx.fill(cnX, cnY, r, btm, cr); }   // ▜
                case 0x259D -> ctx.fill(cnX, cY, r, cnY, cr);           // ▝
                case 0x259E -> { ctx.fill(cnX, cY, r, cnY, cr); ctx.fill(xP, cnY, cnX, btm, cr); } // ▞
                case 0x259F -> { ctx.fill(cnX, cY, r, cnY, cr); ctx.fill(xP, cnY, r, btm, cr); }   // ▟
                // The dot is at least 1 px from centre: with a 6 x 11 cell, min(6, 11) / 6 = 1,
                // giving a 2 x 2 square.
                case 0x2B1D -> { int dot = Math.max(1, Math.min(cW, lH) / 6); ctx.fill(cnX - dot, cnY - dot, cnX + dot, cnY + dot, cr); }
                default -> {
                }
            }
        }
    }

    /**
     * Reads the clipboard, converts line breaks to carriage returns, adds bracketed-paste markers
     * when the program enabled that mode, and sends the result as user input; nothing is sent
     * while not connected.
     */
    private void handlePaste() {
        String text = FileUtils.getClipboard();
        if (text != null) {
            try {
                // fix line endings
                if (!System.getProperty("os.name").toLowerCase().contains("win")) {
                    // Outside Windows CRLF pairs collapse to LF first, so each pasted line ends
                    // with a single carriage return after the next step.
                    text = text.replace("\r\n", "\n");
                }
                text = text.replace('\n', '\r');
                // The emulator's mode flag decides the wrapping, so only programs that turned on
                // bracketed paste get the markers.
                if (myTerminal.isModelEnabled(TerminalMode.BracketedPasteMode)) {
                    text = "\u001b[200~" + text + "\u001b[201~";
                }
                if (myTerminalStarter != null) {
                    myTerminalStarter.sendString(text, true);
                }
            } catch (Exception e) {
                new Notification("Filed To Paste", e.getMessage(), Notification.Type.ERROR);
            }
        }
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Each typed character is sent as its own string; the event is consumed while focused even
        // when not connected.
        if (!isFocused()) return false;
        if (myTerminalStarter != null) myTerminalStarter.sendString(String.valueOf(chr), true);
        return true;
    }

    /**
     * Sends a command to the terminal's input stream followed by a newline.
     * If the terminal is not connected yet, the command is queued and the process is started.
     */
    public void executeCommand(String command) {
        // Blank commands are ignored; the rest get CRLF and go out at once, or are queued and the
        // process is started.
        if (command == null || command.isBlank()) return;
        TerminalStarter starter = myTerminalStarter;
        if (starter != null) {
            starter.sendString(command + "\r\n", true);
        } else {
            synchronized (pendingCommandLock) {
                // Rechecked inside the lock because the startup task may have assigned the starter
                // since the first read.
                starter = myTerminalStarter;
                if (starter != null) {
                    starter.sendString(command + "\r\n", true);
                    return;
                }
                pendingCommands.addLast(command);
            }
            // A startup already in progress will flush the queue itself; if an earlier startup
            // failed, hasStarted was cleared and this retries it.
            if (!hasStarted.get()) {
                startProcess();
            }
        }
    }

    private void scrollToBottom() {
        // An offset of 0 is the live bottom; drawContent eases there.
        targetScrollY = 0;
    }

    public void setAutoScrollEnabled(boolean enabled) {
        this.autoScrollEnabled = enabled;
    }

    public void setScrollSpeed(float speed) {
        this.scrollSpeed = speed;
    }

    public void applyConsoleSettings() {
        // The configured speed is floored at 1 so the view always moves toward its target.
        this.scrollSpeed = Math.max(1.0f, Config.consoleScrollSpeed);
    }

    private void clampScroll() {
        // Only history can be scrolled; 50 history lines allow 550 px.
        int maxScroll = Math.max(0, myTextBuffer.getHistoryLinesCount() * 11);

        targetScrollY = (float) MathHelper.clamp(targetScrollY, 0, maxScroll);
        scrollY = (float) MathHelper.clamp(scrollY, 0, maxScroll);
    }

    /**
     * Letters, digits and underscores count as word characters for double-click selection.
     */
    private boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Reads one cell through a one-column selection; an empty result, such as past the end of the
     * text, reads as a space.
     */
    private char getCharAt(int col, int bufferLine) {
        String s = SelectionUtil.getSelectionText(
                new Point(col, bufferLine),
                new Point(col + 1, bufferLine),
                myTextBuffer
        );
        return !s.isEmpty() ? s.charAt(0) : ' ';
    }

    /**
     * Grows left and right from the clicked cell while neighbours have the same word-ness, so a
     * click on spaces selects the run of spaces. Example: in "foo_bar baz" a click at column 2
     * gives [0, 7). Bounds are half-open and capped at the column count.
     */
    private int[] getWordBoundaries(int bufferLine, int col) {
        int len = myLastTermSize.getColumns();
        int idx = Math.max(0, Math.min(col, len - 1));
        char ch = getCharAt(idx, bufferLine);
        boolean wc = isWordChar(ch);

        int start = idx;
        while (start > 0 && isWordChar(getCharAt(start - 1, bufferLine)) == wc) start--;

        int end = idx + 1;
        while (end < len && isWordChar(getCharAt(end, bufferLine)) == wc) end++;
        return new int[]{start, end};
    }

    // Getters.
    public Instance getInstance() { return instance; }

    /**
     * Has no effect on local terminals, which have no instance.
     */
    public void setServerState(InstanceState state) { if (instance != null) instance.setState(state); }

    public JediTerminal getTerminal() {
        return myTerminal;
    }

    /**
     * Saves the current screen lines to a file.
     */
    public void saveTerminalOutput(Path path) throws IOException {
        // getScreenLines holds only the visible screen, not history; Files.writeString writes
        // UTF-8 and replaces any existing file.
        String fullOutput = myTextBuffer.getScreenLines();
        Files.writeString(path, fullOutput);
    }

    // Implementation of TerminalDisplay interface methods.

    @Override
    public void setCursor(int x, int y) {
        // Stores the emulator's cursor position as it is, for drawContent.
        myCursorX = x;
        myCursorY = y;
        scheduleRepaint();
    }

    @Override
    public void setCursorShape(@Nullable CursorShape cursorShape) {
        scheduleRepaint();
    }

    @Override
    public void beep() {
        SoundUtils.playSound(Sound.RECEIVEERROR);
    }

    @Override
    public void onResize(@NotNull TermSize newTermSize, @NotNull RequestOrigin origin) {
        scheduleRepaint();
    }

    @Override
    public void scrollArea(int scrollRegionTop, int scrollRegionSize, int dy) {
        // When the user has scrolled up, both offsets shift by -dy * 11 px so the view stays on
        // the same text (dy = -2 adds 22 px); at the bottom the view keeps following output.
        if (targetScrollY > 0f) {
            float delta = -dy * 11;
            targetScrollY += delta;
            scrollY += delta;
            clampScroll();
        }
        scheduleRepaint();
    }

    @Override
    public void setCursorVisible(boolean isCursorVisible) {
        myCursorVisible = isCursorVisible;
        scheduleRepaint();
    }

    @Override
    public void useAlternateScreenBuffer(boolean useAlternateScreenBuffer) {
        scheduleRepaint();
    }

    @Override
    public String getWindowTitle() {
        // The title is fixed; setWindowTitle below ignores titles sent by the program.
        return "Rebase Terminal";
    }

    @Override
    public void setWindowTitle(@NotNull String windowTitle) {
        // Window title changes are ignored.
    }


    @Override
    @Nullable
    public TerminalSelection getSelection() {
        // Lets JediTerm read the widget's current selection.
        return mySelection;
    }

    @Override
    public void terminalMouseModeSet(@NotNull MouseMode mouseMode) {
        // Stored for mouseScrolled, which forwards wheel events only when the mode is not
        // MOUSE_REPORTING_NONE.
        myMouseMode = mouseMode;
    }

    @Override
    public boolean ambiguousCharsAreDoubleWidth() {
        // Ambiguous-width characters take one cell, which matches the one-charWidth-per-column
        // maths in drawing and hit testing.
        return false;
    }

    /**
     * Stops the underlying terminal process without destroying this widget or clearing its output.
     */
    public void stopProcess() {
        // Unlike shutdown, the executors stay alive and the widget stays cached, and clearing
        // hasStarted lets start or executeCommand launch a new process; queued commands are
        // discarded.
        if (myTerminalStarter != null) {
            myTerminalStarter.close();
            myTerminalStarter = null;
        }
        synchronized (pendingCommandLock) { pendingCommands.clear(); }
        hasStarted.set(false);
    }

    public void clearLog() {
        // Goes through MyJediTerminal's eraseInDisplay, so with auto-scroll on the view also snaps
        // to the bottom; the cursor then returns to the top-left cell (1, 1).
        myTerminal.eraseInDisplay(3);
        myTerminal.cursorPosition(1, 1);
        scheduleRepaint();
    }

    /**
     * Format changes are ignored; wheel reports are always built in SGR form by
     * encodeMouseWheelSGR.
     */
    @Override
    public void setMouseFormat(@NotNull MouseFormat mouseFormat) {}

    /**
     * Custom JediTerminal implementation to update the UI when text is written
     * (the output listeners get the process's output from the read loop, through appendOutput).
     */
    private class MyJediTerminal extends JediTerminal {
        /**
         * Hooks emulator calls so the widget repaints, mirrors the mouse mode and scrolls to the
         * bottom on full clears.
         */
        public MyJediTerminal(@NotNull TerminalDisplay terminalDisplay, @NotNull TerminalTextBuffer terminalTextBuffer, @NotNull StyleState initialStyleState) {
            super(terminalDisplay, terminalTextBuffer, initialStyleState);
        }

        @Override
        public void writeString(String string) {
            // Flags a repaint after each write, in addition to the text buffer's model listener.
            super.writeString(string);
            scheduleRepaint();
        }

        @Override
        public void setMouseMode(@NotNull MouseMode mode) {
            super.setMouseMode(mode);
            // Keeps myMouseMode in step with the emulator for wheel handling.
            myMouseMode = mode;
            scheduleRepaint();
        }

        @Override
        public void eraseInDisplay(int arg) {
            super.eraseInDisplay(arg);
            // Arguments 2 and 3 clear the whole display, so the view returns to the bottom when
            // auto-scroll is on; other values leave the scroll alone.
            if ((arg == 2 || arg == 3) && autoScrollEnabled) {
                scrollToBottom();
            }
        }
    }
}
