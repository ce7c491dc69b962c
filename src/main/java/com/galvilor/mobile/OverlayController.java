/*
 * Draws three accessibility-overlay windows for an AccessibilityService. One is a full-screen,
 * non-touchable layer of per-message translation bubbles placed over their source bounds. One is
 * an edge dock whose draggable button expands into four actions. One is a bottom status card that
 * hides itself after a delay. The added flag guards attach and detach, and showMessageTranslation
 * and showStatus call attach lazily. Dock actions only invoke the Runnables passed in, and
 * updatePauseState re-reads the BooleanSupplier to restyle the dock. Bubbles are keyed by
 * caller-chosen node keys, so repeated calls update them in place and retainMessageTranslations
 * prunes the rest.
 */
package com.galvilor.mobile;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class OverlayController {
    private final AccessibilityService service;
    private final WindowManager windowManager;
    /**
     * Callbacks run by the dock buttons; this class only invokes them and then collapses or
     * restyles the dock.
     */
    private final Runnable translateComposer;
    private final Runnable refreshTranslations;
    private final Runnable toggleTranslationPause;
    /**
     * Polled on every updatePauseState call rather than cached, so the dock always reflects the
     * owner's current pause state.
     */
    private final BooleanSupplier translationPaused;
    private ImageView floatingButton;
    private LinearLayout floatingDock;
    private LinearLayout floatingActions;
    private TextView translateAction;
    private TextView refreshAction;
    private TextView pauseAction;
    /**
     * Mutated in place by dragging and by expand/collapse and then passed to updateViewLayout, so
     * its y always holds the dock's current position.
     */
    private WindowManager.LayoutParams buttonParams;
    private LinearLayout translationCard;
    private TextView languageLabel;
    private TextView originalText;
    private TextView translatedText;
    private FrameLayout messageOverlayLayer;
    /**
     * Maps node keys to bubble views that are children of messageOverlayLayer;
     * retainMessageTranslations and clearMessageTranslations update the map and the layer together
     * to keep them in step.
     */
    private final Map<String, TextView> messageOverlays = new HashMap<>();
    private final Handler dockHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on dockHandler 3000 ms after expansion or interaction; removeCallbacks before each
     * post keeps at most one pending.
     */
    private final Runnable collapseDock = () -> setDockExpanded(false);
    private boolean dockExpanded;
    /**
     * True between attach and detach; public methods either return early or call attach when it is
     * false.
     */
    private boolean added;
    /**
     * Restores originalText as well, because showStatus hides that row while a status is shown.
     */
    private final Runnable hideStatus = () -> {
        if (translationCard != null) {
            translationCard.setVisibility(View.GONE);
            originalText.setVisibility(View.VISIBLE);
        }
    };

    public OverlayController(
            AccessibilityService service,
            Runnable translateComposer,
            Runnable refreshTranslations,
            Runnable toggleTranslationPause,
            BooleanSupplier translationPaused
    ) {
        this.service = service;
        this.translateComposer = translateComposer;
        this.refreshTranslations = refreshTranslations;
        this.toggleTranslationPause = toggleTranslationPause;
        this.translationPaused = translationPaused;
        this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The create calls must come first: createFloatingButton also builds buttonParams, which
     * addView needs. updatePauseState runs last so the pause button's text matches the current
     * state from the start.
     */
    public void attach() {
        if (added) return;
        createMessageOverlayLayer();
        createFloatingButton();
        createTranslationCard();
        windowManager.addView(messageOverlayLayer, messageLayerParams());
        windowManager.addView(floatingDock, buttonParams);
        windowManager.addView(translationCard, cardParams());
        translationCard.setVisibility(View.GONE);
        added = true;
        updatePauseState();
    }

    /**
     * Visibility is only set when it differs, avoiding redundant layout passes. Hiding also
     * collapses the dock, drops all bubbles and hides the card. Showing restores only the dock;
     * bubbles return only through later showMessageTranslation calls.
     */
    public void setVisible(boolean visible) {
        if (!added) return;
        int targetVisibility = visible ? View.VISIBLE : View.GONE;
        if (floatingDock.getVisibility() != targetVisibility) {
            floatingDock.setVisibility(targetVisibility);
        }
        if (!visible) {
            setDockExpanded(false);
            clearMessageTranslations();
            if (translationCard.getVisibility() != View.GONE) {
                translationCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text must not be null, since contentEquals is called on it. The background and layout
     * are rebuilt on every call, so a reused bubble follows its source as it scrolls and adopts a
     * changed outgoing flag.
     */
    public void showMessageTranslation(String nodeKey, String text, Rect sourceBounds, boolean outgoing) {
        if (!added) attach();
        TextView overlay = messageOverlays.get(nodeKey);
        if (overlay == null) {
            overlay = createMessageOverlay(outgoing);
            messageOverlays.put(nodeKey, overlay);
            messageOverlayLayer.addView(overlay);
        }
        // Skipping an unchanged setText avoids a needless re-layout of the bubble.
        if (!text.contentEquals(overlay.getText())) overlay.setText(text);
        overlay.setBackground(messageBackground(outgoing));
        overlay.setLayoutParams(messageLayoutParams(sourceBounds, outgoing));
        if (overlay.getVisibility() != View.VISIBLE) overlay.setVisibility(View.VISIBLE);
    }

    public void retainMessageTranslations(Set<String> activeNodeKeys) {
        // Iterates over a copy of the keys because entries are removed from the map inside the
        // loop.
        for (String nodeKey : new ArrayList<>(messageOverlays.keySet())) {
            if (activeNodeKeys.contains(nodeKey)) continue;
            TextView overlay = messageOverlays.remove(nodeKey);
            if (overlay != null) messageOverlayLayer.removeView(overlay);
        }
    }

    public void clearMessageTranslations() {
        // Null check allows a call before attach has ever created the layer.
        if (messageOverlayLayer != null) messageOverlayLayer.removeAllViews();
        messageOverlays.clear();
    }

    public void showStatus(String message) {
        if (!added) attach();
        setDockExpanded(false);
        // Cancels any earlier hide so each new status stays up for the full 2600 ms.
        translationCard.removeCallbacks(hideStatus);
        languageLabel.setText("WA 双语助手");
        originalText.setText("");
        originalText.setVisibility(View.GONE);
        translatedText.setText(message);
        translatedText.setMaxLines(5);
        translationCard.setVisibility(View.VISIBLE);
        // Fresh params recompute the card width from the current screen width, for example after
        // rotation.
        windowManager.updateViewLayout(translationCard, cardParams());
        translationCard.postDelayed(hideStatus, 2600);
    }

    public void clearTranslation() {
        if (!added || translationCard == null || translationCard.getVisibility() == View.GONE) return;
        translationCard.removeCallbacks(hideStatus);
        if (translationCard.getVisibility() != View.GONE) {
            translationCard.setVisibility(View.GONE);
        }
    }

    /**
     * Pending callbacks are cancelled first so they cannot run against removed views. Each
     * removeView has its own try so one failure does not stop the others. Resetting added lets a
     * later attach rebuild everything.
     */
    public void detach() {
        if (!added) return;
        translationCard.removeCallbacks(hideStatus);
        dockHandler.removeCallbacks(collapseDock);
        clearMessageTranslations();
        try {
            windowManager.removeView(messageOverlayLayer);
        } catch (Exception ignored) {
        }
        try {
            windowManager.removeView(floatingDock);
        } catch (Exception ignored) {
        }
        try {
            windowManager.removeView(translationCard);
        } catch (Exception ignored) {
        }
        // attach rebuilds the dock collapsed, so the flag must match it.
        dockExpanded = false;
        added = false;
    }

    private void createFloatingButton() {
        floatingDock = new LinearLayout(service);
        floatingDock.setOrientation(LinearLayout.HORIZONTAL);
        floatingDock.setGravity(Gravity.CENTER_VERTICAL);
        // In the collapsed state the window is 30 dp wide while the button is 56 dp and shifted 13
        // dp left, so clipping leaves only part of the icon visible at the right edge.
        floatingDock.setClipChildren(true);
        floatingDock.setClipToPadding(true);
        floatingDock.setBackgroundResource(R.drawable.bg_edge_dock_collapsed);
        floatingDock.setElevation(dp(12));

        floatingButton = new ImageView(service);
        floatingButton.setImageResource(R.drawable.translate_fab);
        floatingButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        floatingButton.setBackgroundColor(Color.TRANSPARENT);
        floatingButton.setContentDescription("展开双语助手快捷操作");
        floatingButton.setTranslationX(-dp(13));
        // Taps reach this listener through performClick in the touch listener below, which decides
        // whether a gesture was a tap or a drag.
        floatingButton.setOnClickListener(view -> setDockExpanded(!dockExpanded));

        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(dp(56), dp(56));
        floatingDock.addView(floatingButton, buttonLayout);

        floatingActions = new LinearLayout(service);
        floatingActions.setOrientation(LinearLayout.VERTICAL);
        floatingActions.setGravity(Gravity.CENTER_VERTICAL);
        floatingActions.setPadding(0, dp(5), dp(8), dp(5));

        // Translate and refresh run their callback and then collapse the dock immediately.
        translateAction = createDockAction("翻译输入框");
        translateAction.setTextColor(Color.WHITE);
        translateAction.setBackgroundResource(R.drawable.bg_dock_action_primary);
        translateAction.setOnClickListener(view -> {
            translateComposer.run();
            setDockExpanded(false);
        });
        LinearLayout.LayoutParams translateLayout = new LinearLayout.LayoutParams(dp(112), dp(30));
        floatingActions.addView(translateAction, translateLayout);

        refreshAction = createDockAction("刷新画面译文");
        refreshAction.setOnClickListener(view -> {
            refreshTranslations.run();
            setDockExpanded(false);
        });
        LinearLayout.LayoutParams refreshLayout = new LinearLayout.LayoutParams(dp(112), dp(30));
        refreshLayout.topMargin = dp(2);
        floatingActions.addView(refreshAction, refreshLayout);

        // Pause does not collapse at once: it restyles through updatePauseState and restarts the
        // 3000 ms timer so the new state stays visible.
        pauseAction = createDockAction("暂停翻译");
        pauseAction.setOnClickListener(view -> {
            toggleTranslationPause.run();
            updatePauseState();
            scheduleDockCollapse();
        });
        LinearLayout.LayoutParams pauseLayout = new LinearLayout.LayoutParams(dp(112), dp(30));
        pauseLayout.topMargin = dp(2);
        floatingActions.addView(pauseAction, pauseLayout);

        TextView settings = createDockAction("设置");
        settings.setOnClickListener(view -> {
            Intent intent = new Intent(service, MainActivity.class);
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP brings
            // an existing MainActivity forward instead of stacking another.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            service.startActivity(intent);
            setDockExpanded(false);
        });
        LinearLayout.LayoutParams settingsLayout = new LinearLayout.LayoutParams(dp(112), dp(30));
        settingsLayout.topMargin = dp(2);
        floatingActions.addView(settings, settingsLayout);

        floatingActions.setVisibility(View.GONE);
        // The 136 dp height matches the expanded window height that setDockExpanded applies.
        floatingDock.addView(floatingActions, new LinearLayout.LayoutParams(dp(122), dp(136)));

        // TYPE_ACCESSIBILITY_OVERLAY lets the accessibility service add windows, and NOT_FOCUSABLE
        // leaves key input with the app underneath.
        int type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        buttonParams = new WindowManager.LayoutParams(
                dp(30),
                dp(58),
                type,
                flags,
                PixelFormat.TRANSLUCENT);
        // TOP|END with x 0 pins the dock to the right edge, so y is the only position that
        // changes.
        buttonParams.gravity = Gravity.TOP | Gravity.END;
        buttonParams.x = 0;
        SharedPreferences preferences = service.getSharedPreferences("walt_overlay", Context.MODE_PRIVATE);
        // Defaults to half the screen height but at least 72 dp, e.g. 1200 px on a 2400 px screen;
        // a stored value is clamped the same way.
        int defaultY = Math.max(dp(72), service.getResources().getDisplayMetrics().heightPixels / 2);
        buttonParams.y = clampDockY(preferences.getInt("dock_y", defaultY));

        // Vertical drag moves the dock and stores its position; a short tap counts as a click.
        floatingButton.setOnTouchListener(new View.OnTouchListener() {
            private float startRawY;
            private int startY;
            private long startedAt;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRawY = event.getRawY();
                    startY = buttonParams.y;
                    startedAt = System.currentTimeMillis();
                    // Holding the button cancels any pending collapse.
                    dockHandler.removeCallbacks(collapseDock);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Moves by the raw finger delta from the gesture start. Example: start y 1200
                    // and a drag of 300 px gives 1500, then clampDockY.
                    buttonParams.y = clampDockY(startY + Math.round(event.getRawY() - startRawY));
                    windowManager.updateViewLayout(floatingDock, buttonParams);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Under 8 dp of travel and under 450 ms counts as a tap. Anything else,
                    // including a long still press, saves the position under "dock_y" instead.
                    boolean movedLittle = Math.abs(event.getRawY() - startRawY) < dp(8);
                    boolean briefEnough = System.currentTimeMillis() - startedAt < 450;
                    if (movedLittle && briefEnough) {
                        view.performClick();
                    } else {
                        service.getSharedPreferences("walt_overlay", Context.MODE_PRIVATE)
                                .edit()
                                .putInt("dock_y", buttonParams.y)
                                .apply();
                    }
                    // Runs after a tap or a drag alike, but only re-posts the collapse if the dock
                    // is expanded at this point.
                    scheduleDockCollapse();
                    return true;
                }
                // Other actions return false.
                return false;
            }
        });
    }

    /**
     * Shared style for the four dock buttons; the translate action overrides text colour and
     * background afterwards to stand out.
     */
    private TextView createDockAction(String text) {
        TextView action = new TextView(service);
        action.setText(text);
        action.setTextColor(Color.rgb(23, 53, 43));
        action.setTextSize(12);
        action.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        action.setGravity(Gravity.CENTER);
        action.setIncludeFontPadding(false);
        action.setSingleLine(true);
        action.setBackgroundResource(R.drawable.bg_dock_action_secondary);
        return action;
    }

    private void setDockExpanded(boolean expanded) {
        // The flag is stored before the null guard, so the state is recorded even before the views
        // exist.
        dockExpanded = expanded;
        if (floatingDock == null || floatingActions == null || buttonParams == null) return;
        dockHandler.removeCallbacks(collapseDock);
        floatingActions.setVisibility(expanded ? View.VISIBLE : View.GONE);
        floatingButton.setTranslationX(expanded ? 0 : -dp(13));
        floatingButton.setContentDescription(expanded ? "收起双语助手快捷操作" : "展开双语助手快捷操作");
        floatingDock.setBackgroundResource(expanded
                ? R.drawable.bg_edge_dock_expanded
                : R.drawable.bg_edge_dock_collapsed);
        // Collapsed is 30×58 dp and expanded is 184×136 dp. updateViewLayout only runs once the
        // window has been added.
        buttonParams.width = dp(expanded ? 184 : 30);
        buttonParams.height = dp(expanded ? 136 : 58);
        if (added) windowManager.updateViewLayout(floatingDock, buttonParams);
        if (expanded) scheduleDockCollapse();
    }

    /**
     * Every view is null-checked so this can run before attach. While paused, translate and
     * refresh are disabled and dimmed to 0.48 alpha, and the whole dock drops to 0.72.
     */
    public void updatePauseState() {
        boolean paused = translationPaused.getAsBoolean();
        if (pauseAction != null) {
            pauseAction.setText(paused ? "继续翻译" : "暂停翻译");
            pauseAction.setTextColor(paused ? Color.WHITE : Color.rgb(23, 53, 43));
            pauseAction.setBackgroundResource(paused
                    ? R.drawable.bg_dock_action_primary
                    : R.drawable.bg_dock_action_secondary);
        }
        if (translateAction != null) {
            translateAction.setEnabled(!paused);
            translateAction.setAlpha(paused ? 0.48f : 1f);
        }
        if (refreshAction != null) {
            refreshAction.setEnabled(!paused);
            refreshAction.setAlpha(paused ? 0.48f : 1f);
        }
        if (floatingDock != null) floatingDock.setAlpha(paused ? 0.72f : 1f);
    }

    private void scheduleDockCollapse() {
        dockHandler.removeCallbacks(collapseDock);
        // Removing first and then posting only when expanded keeps a single pending collapse, and
        // none while collapsed.
        if (dockExpanded) dockHandler.postDelayed(collapseDock, 3000);
    }

    private int clampDockY(int rawY) {
        int screenHeight = service.getResources().getDisplayMetrics().heightPixels;
        // Range is 60 dp to screen height minus 150 dp; at density 3 on a 2400 px screen that is
        // 180 to 1950 px. If the screen is too short for that, the lower bound wins.
        return Math.max(dp(60), Math.min(screenHeight - dp(150), rawY));
    }

    private void createTranslationCard() {
        translationCard = new LinearLayout(service);
        translationCard.setOrientation(LinearLayout.VERTICAL);
        translationCard.setPadding(dp(12), dp(8), dp(12), dp(9));
        translationCard.setBackgroundResource(R.drawable.bg_translation_inline);
        translationCard.setElevation(dp(5));

        languageLabel = new TextView(service);
        languageLabel.setTextColor(Color.rgb(8, 127, 91));
        languageLabel.setTextSize(11);
        languageLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        languageLabel.setIncludeFontPadding(false);
        translationCard.addView(languageLabel);

        originalText = new TextView(service);
        originalText.setTextColor(Color.rgb(80, 92, 87));
        originalText.setTextSize(13);
        // The original line is limited to one ellipsized row, while the translation may take four
        // lines, or five once showStatus has set it.
        originalText.setMaxLines(1);
        originalText.setSingleLine(true);
        originalText.setEllipsize(TextUtils.TruncateAt.END);
        translationCard.addView(originalText);

        translatedText = new TextView(service);
        translatedText.setTextColor(Color.rgb(16, 42, 34));
        translatedText.setTextSize(15);
        translatedText.setPadding(0, dp(4), 0, 0);
        translatedText.setMaxLines(4);
        translationCard.addView(translatedText);
    }

    private WindowManager.LayoutParams cardParams() {
        int screenWidth = service.getResources().getDisplayMetrics().widthPixels;
        int width = screenWidth - dp(24);
        int type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        // NOT_TOUCHABLE lets taps pass through the card to the app below; the card sits 88 dp
        // above the bottom and 12 dp in from each side.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = dp(88);
        return params;
    }

    private void createMessageOverlayLayer() {
        messageOverlayLayer = new FrameLayout(service);
        messageOverlayLayer.setBackgroundColor(Color.TRANSPARENT);
    }

    private WindowManager.LayoutParams messageLayerParams() {
        int type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    private TextView createMessageOverlay(boolean outgoing) {
        TextView overlay = new TextView(service);
        overlay.setTextColor(Color.rgb(17, 32, 28));
        overlay.setTextSize(16);
        overlay.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        overlay.setIncludeFontPadding(false);
        overlay.setPadding(dp(10), dp(5), dp(10), dp(5));
        overlay.setMaxLines(6);
        // Text shrinks uniformly between 10 and 18 sp in 1 sp steps to fit within the bubble's
        // fixed size and six lines.
        overlay.setAutoSizeTextTypeUniformWithConfiguration(
                10,
                18,
                1,
                TypedValue.COMPLEX_UNIT_SP
        );
        overlay.setElevation(dp(3));
        overlay.setAlpha(1f);
        overlay.setBackground(messageBackground(outgoing));
        return overlay;
    }

    private GradientDrawable messageBackground(boolean outgoing) {
        // A new drawable is built per call, so bubbles never share one mutable background;
        // outgoing bubbles are white and incoming ones green.
        GradientDrawable background = new GradientDrawable();
        background.setColor(outgoing ? Color.rgb(255, 255, 255) : Color.rgb(215, 255, 211));
        background.setCornerRadius(dp(13));
        background.setStroke(dp(1), outgoing ? Color.rgb(235, 232, 226) : Color.rgb(181, 235, 180));
        return background;
    }

    private FrameLayout.LayoutParams messageLayoutParams(Rect bounds, boolean outgoing) {
        int[] layerOrigin = new int[2];
        // The screen bounds are converted to layer-local coordinates by subtracting the layer's
        // screen origin.
        messageOverlayLayer.getLocationOnScreen(layerOrigin);
        // Before the layer has been laid out its width is 0, so the display width is used instead.
        int screenWidth = messageOverlayLayer.getWidth() > 0
                ? messageOverlayLayer.getWidth()
                : service.getResources().getDisplayMetrics().widthPixels;

        int left = bounds.left - layerOrigin[0] - dp(3);
        int right = bounds.right - layerOrigin[0] + dp(3);
        left = Math.max(0, left);
        right = Math.min(screenWidth, right);
        // Example at density 2 with the layer at (0,0) and 1080 px wide: bounds 1050..1070 pad to
        // 1044..1076. The 32 px width is raised to the 96 px minimum, and since 1044+96 exceeds
        // 1080, left shifts to 984.
        int width = Math.max(dp(48), right - left);
        if (left + width > screenWidth) left = Math.max(0, screenWidth - width);

        int top = Math.max(0, bounds.top - layerOrigin[1] - dp(3));
        // Only the top edge is clamped; the height pads the source by 3 dp on each side with a 28
        // dp minimum, and the bottom may extend past the layer.
        int height = Math.max(dp(28), bounds.height() + dp(6));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 13 dp at density 2.75 gives 35.75, rounded to 36.
        return Math.round(value * service.getResources().getDisplayMetrics().density);
    }
}
