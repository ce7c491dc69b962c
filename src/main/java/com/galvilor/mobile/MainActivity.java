/*
 * Settings screen that ties the license, translation-engine and outgoing-language controls to
 * AppPrefs and LicenseManager, and reports whether the accessibility service is on. onCreate wires
 * each widget to a listener that writes prefs. refreshStatus then re-reads prefs and redraws the
 * status views, and it goes on into refreshSendingLanguageControls and refreshOutgoingHint. When
 * the code itself changes a spinner or the custom-language text, it raises the suppress/rendering
 * flags so that listeners don't treat the change as a user choice. License activation and
 * validation results arrive through callbacks that re-sync the engine spinner and the status.
 */
package com.galvilor.mobile;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {
    private AppPrefs prefs;
    private LicenseManager licenseManager;
    private EditText licenseKey;
    private EditText serverUrl;
    private TextView licenseStatus;
    private TextView serviceStatus;
    private TextView usageStatus;
    private TextView privacyText;
    private TextView providerText;
    private Spinner fallbackLanguage;
    private Spinner translationEngine;
    private Switch followCustomer;
    private View customLanguageGroup;
    private EditText customLanguage;
    private TextView outgoingLanguageHint;
    /**
     * Codes in the same order as the labels in the fallbackLanguage adapter, so a spinner position
     * indexes straight into this array.
     */
    private String[] languageCodes;
    /**
     * Engine the language list was last built for. It is null until the first build, so the first
     * refresh always fills the spinner.
     */
    private Boolean languageChoicesCloud;
    /**
     * Raised while updateEngineSelection calls setSelection. It is cleared through a posted
     * runnable instead of right away, so it stays set after setSelection returns.
     */
    private boolean suppressEngineChange;
    /**
     * Same role for fallbackLanguage while refreshSendingLanguageControls rebuilds its adapter.
     */
    private boolean suppressLanguageChange;
    /**
     * Set while saved text is written into customLanguage, so onTextChanged neither stores it back
     * nor unticks followCustomer.
     */
    private boolean renderingCustomLanguage;
    private Button openAccessibilityButton;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.activity_main);

        prefs = new AppPrefs(this);
        licenseManager = new LicenseManager(this);
        licenseKey = findViewById(R.id.licenseKey);
        serverUrl = findViewById(R.id.serverUrl);
        licenseStatus = findViewById(R.id.licenseStatus);
        serviceStatus = findViewById(R.id.serviceStatus);
        usageStatus = findViewById(R.id.usageStatus);
        privacyText = findViewById(R.id.privacyText);
        providerText = findViewById(R.id.providerText);
        fallbackLanguage = findViewById(R.id.fallbackLanguage);
        translationEngine = findViewById(R.id.translationEngine);
        final Button activate = findViewById(R.id.activateButton);
        final Button deactivate = findViewById(R.id.deactivateButton);
        openAccessibilityButton = findViewById(R.id.openAccessibilityButton);
        final Switch autoOutgoing = findViewById(R.id.autoOutgoingSwitch);
        followCustomer = findViewById(R.id.followCustomerSwitch);
        customLanguageGroup = findViewById(R.id.customLanguageGroup);
        customLanguage = findViewById(R.id.customLanguage);
        outgoingLanguageHint = findViewById(R.id.outgoingLanguageHint);

        licenseKey.setText(prefs.licenseKey());
        serverUrl.setText(prefs.serverUrl());
        // The field is hidden, but its text (loaded from prefs) is still passed to activate.
        serverUrl.setVisibility(View.GONE);
        // Incoming translation is always on; automatic outgoing translation is forced off.
        prefs.setAutoIncoming(true);
        prefs.setAutoOutgoing(false);
        autoOutgoing.setChecked(false);
        autoOutgoing.setEnabled(false);
        followCustomer.setChecked(prefs.followCustomer());

        // Position 0 means local and position 1 means cloud; the engine listener and
        // updateEngineSelection both depend on this order.
        ArrayAdapter<String> engineAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"本地翻译", "云端翻译"});
        translationEngine.setAdapter(engineAdapter);
        // Sets the spinner from prefs under suppression, so this first selection is not saved as a
        // user choice.
        updateEngineSelection();

        // Shows a pending status at once. On success the engine spinner and status are re-read
        // from prefs first, and then the message is shown with a device summary, for example 2
        // active of 3 gives "已绑定 2/3 台".
        activate.setOnClickListener(v -> {
            setLicenseStatus("正在激活…", true);
            licenseManager.activate(licenseKey.getText().toString(),
                    serverUrl.getText().toString(), (ok, message, activeDevices, deviceLimit) -> {
                if (ok) {
                    updateEngineSelection();
                    refreshStatus();
                }
                setLicenseStatus(ok ? message + " · "
                        + deviceSummary(activeDevices, deviceLimit) : message, ok);
            });
        });

        // Asks for confirmation first. On success the key field is cleared; the callback's message
        // is shown either way.
        deactivate.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("解绑当前手机？")
                .setMessage("解绑后会释放一个设备名额，本机需要重新输入许可证才能继续使用。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认解绑", (dialog, which) ->
                        licenseManager.deactivate((ok, message, activeDevices, deviceLimit) -> {
                            if (ok) licenseKey.setText("");
                            setLicenseStatus(message, ok);
                        }))
                .show());

        openAccessibilityButton.setOnClickListener(v -> showAccessibilityDisclosure());
        followCustomer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setFollowCustomer(isChecked);
            refreshOutgoingHint();
        });
        // Returns early when suppressed, when the list isn't built yet, when the position is out
        // of range, or when the code is already selected. This keeps re-renders from rewriting
        // prefs. After storing, the switch is re-read from prefs rather than left as it was.
        fallbackLanguage.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            if (suppressLanguageChange || languageCodes == null
                    || position >= languageCodes.length) return;
            String selectedCode = languageCodes[position];
            if (selectedCode.equals(prefs.selectedOutgoingLanguage())) return;
            prefs.selectOutgoingLanguage(selectedCode);
            followCustomer.setChecked(prefs.followCustomer());
            refreshSendingLanguageControls();
        }));
        customLanguage.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void afterTextChanged(Editable s) {}

            // Ignores writes made by the code itself and any edits in local mode. Unticking
            // followCustomer fires its own listener, which stores false and refreshes the hint.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (renderingCustomLanguage || !prefs.useCloudTranslation()) return;
                prefs.setCustomOutgoingLanguage(s.toString());
                followCustomer.setChecked(false);
                refreshOutgoingHint();
            }
        });

        translationEngine.setOnItemSelectedListener(new SimpleItemSelectedListener(position -> {
            if (suppressEngineChange) return;
            // Choosing cloud without a cloud plan shows a toast, snaps the spinner back to the
            // stored engine and saves nothing.
            if (position == 1 && !prefs.isCloudPlan()) {
                Toast.makeText(this, "云端翻译需要手机/PC 通用云端商务版许可证", Toast.LENGTH_LONG).show();
                updateEngineSelection();
                return;
            }
            prefs.setTranslationEngine(position == 1 ? "cloud" : "local");
            refreshStatus();
        }));

        refreshStatus();
        // Checks online only when a key is already saved. The device summary is added only when at
        // least one device is reported; the message is shown after the refresh, which would
        // otherwise replace it.
        if (!prefs.licenseKey().isEmpty()) {
            licenseManager.validate((valid, message, activeDevices, deviceLimit) -> {
                if (valid) {
                    updateEngineSelection();
                    refreshStatus();
                }
                setLicenseStatus(valid && activeDevices > 0 ? message + " · "
                        + deviceSummary(activeDevices, deviceLimit) : message, valid);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on resume updates the service status after the user returns from the
        // accessibility settings.
        if (prefs != null) refreshStatus();
    }

    @Override
    protected void onDestroy() {
        if (licenseManager != null) licenseManager.close();
        super.onDestroy();
    }

    private void showAccessibilityDisclosure() {
        new AlertDialog.Builder(this)
                .setTitle("开启前请确认数据用途")
                .setMessage("为了在聊天界面完成翻译，本服务会在 WhatsApp 或 WhatsApp Business 位于前台时读取"
                        + "当前屏幕可见的聊天文字，并可将输入框里的中文替换为译文。本地模式在设备上处理；云端模式会把"
                        + "当前待翻译文字加密发送到你的翻译服务器和 DeepSeek，但业务数据库不保存聊天原文。应用不"
                        + "读取通讯录，也绝不会自动点击发送。你可以随时关闭该权限。")
                .setNegativeButton("暂不开启", null)
                .setPositiveButton("我同意并继续", (dialog, which) -> {
                    // Consent is recorded before the settings screen opens, so it stays set even
                    // if the settings screen fails to open.
                    prefs.setAccessibilityConsent(true);
                    try {
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    } catch (Exception e) {
                        Toast.makeText(this, "无法打开辅助功能设置", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Redraws every status view from prefs and the accessibility manager, then refreshes the
     * language controls. It is safe to call repeatedly.
     */
    private void refreshStatus() {
        boolean enabled = isOurAccessibilityServiceEnabled();
        serviceStatus.setText(enabled ? "翻译服务已开启" : "翻译服务尚未开启");
        serviceStatus.setTextColor(Color.parseColor(enabled ? "#087F5B" : "#A13D2D"));
        if (openAccessibilityButton != null) {
            openAccessibilityButton.setText(enabled ? "管理翻译权限" : "开启翻译服务");
        }

        // Three cases: a usable license names its plan, no key means not activated, and a key that
        // isn't usable yet asks for online validation.
        if (prefs.isLicenseUsable()) {
            setLicenseStatus(prefs.isCloudPlan() ? "手机/PC 通用云端商务版已激活"
                    : "Android 本地买断版已激活", true);
        } else if (prefs.licenseKey().isEmpty()) {
            setLicenseStatus("尚未激活", false);
        } else {
            setLicenseStatus("许可证需要联网验证", false);
        }

        boolean cloudPlan = prefs.isCloudPlan();
        // The engine can only be switched on a cloud plan; otherwise the spinner stays on whatever
        // prefs say.
        translationEngine.setEnabled(cloudPlan);
        usageStatus.setVisibility(cloudPlan ? View.VISIBLE : View.GONE);
        if (cloudPlan) {
            // formatNumber adds grouping, so 1234567 used of 2000000 reads "1,234,567 /
            // 2,000,000".
            usageStatus.setText("本期已用 " + formatNumber(prefs.usageUsed()) + " / "
                    + formatNumber(prefs.usageQuota()) + " 字符 · 剩余 "
                    + formatNumber(prefs.usageRemaining()));
        }
        boolean cloud = prefs.useCloudTranslation();
        privacyText.setText(cloud
                ? "隐私说明：云端模式仅上传当前待翻译文字，服务器数据库不保存聊天原文；不会读取通讯录，也不会自动发送消息。"
                : "隐私说明：本地模式由设备上的语言模型完成翻译，不上传聊天内容，不读取通讯录，也不会自动发送消息。");
        providerText.setText(cloud ? "云端翻译技术由 DeepSeek 提供" : "本地翻译技术由 Google ML Kit 提供");
        refreshSendingLanguageControls();
    }

    private void refreshSendingLanguageControls() {
        boolean cloud = prefs.useCloudTranslation();
        // Rebuilds the list only on the first call or when the engine has changed, because local
        // and cloud offer different code lists. Otherwise the user's current selection is left
        // alone.
        if (languageChoicesCloud == null || languageChoicesCloud.booleanValue() != cloud) {
            suppressLanguageChange = true;
            languageChoicesCloud = cloud;
            languageCodes = OutgoingLanguagePolicy.codes(cloud);
            fallbackLanguage.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item,
                    OutgoingLanguagePolicy.labels(cloud)));
            // indexOfLanguage falls back to position 0 when the saved code is not in the new list.
            fallbackLanguage.setSelection(indexOfLanguage(prefs.selectedOutgoingLanguage()));
            fallbackLanguage.post(() -> suppressLanguageChange = false);
        }
        // The free-text language box appears only in cloud mode with "custom" selected.
        boolean customVisible = cloud &&
                OutgoingLanguagePolicy.CUSTOM.equals(prefs.selectedOutgoingLanguage());
        customLanguageGroup.setVisibility(customVisible ? View.VISIBLE : View.GONE);
        customLanguage.setEnabled(customVisible);
        String saved = prefs.customOutgoingLanguage();
        // Writes only when the text differs, and the flag stops that write from being stored back
        // by onTextChanged.
        if (!customLanguage.getText().toString().equals(saved)) {
            renderingCustomLanguage = true;
            customLanguage.setText(saved);
            renderingCustomLanguage = false;
        }
        followCustomer.setChecked(prefs.followCustomer());
        refreshOutgoingHint();
    }

    /**
     * prefs.outgoingLanguage is the code actually used for sending. An empty targetError result
     * means the code is acceptable.
     */
    private void refreshOutgoingHint() {
        if (outgoingLanguageHint == null) return;
        String code = prefs.outgoingLanguage();
        String error = OutgoingLanguagePolicy.targetError(code);
        if (prefs.useCloudTranslation() &&
                OutgoingLanguagePolicy.CUSTOM.equals(prefs.selectedOutgoingLanguage())) {
            String customError = OutgoingLanguagePolicy.targetError(prefs.customOutgoingLanguage());
            // Passing null clears any earlier error marker on the custom field.
            customLanguage.setError(customError.isEmpty() ? null : customError);
        }
        String prefix = prefs.followCustomer() ? "自动跟随客户；当前发送：" : "已固定发送语言：";
        // A validation error replaces the hint. Otherwise the prefix shows whether the language
        // follows the customer or is fixed.
        outgoingLanguageHint.setText(error.isEmpty()
                ? prefix + OutgoingLanguagePolicy.label(code) : error);
    }

    private boolean isOurAccessibilityServiceEnabled() {
        AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> services =
                manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        // An id counts as ours if it equals this package plus the service class name, or if it
        // merely contains the package name.
        String expectedId = getPackageName() + "/" + WaAccessibilityService.class.getName();
        for (AccessibilityServiceInfo service : services) {
            String id = service.getId();
            if (id != null && (id.equals(expectedId) || id.contains(getPackageName()))) return true;
        }
        return false;
    }

    private void setLicenseStatus(String message, boolean ok) {
        licenseStatus.setText(message);
        licenseStatus.setTextColor(Color.parseColor(ok ? "#087F5B" : "#A13D2D"));
    }

    private static String deviceSummary(int activeDevices, int deviceLimit) {
        // A limit of 0 means unlimited; for example, 0 and 5 active gives "不限设备（当前已绑定 5 台）".
        if (deviceLimit == 0) {
            return "不限设备（当前已绑定 " + activeDevices + " 台）";
        }
        return "已绑定 " + activeDevices + "/" + deviceLimit + " 台";
    }

    private void updateEngineSelection() {
        if (translationEngine == null) return;
        suppressEngineChange = true;
        translationEngine.setSelection(prefs.useCloudTranslation() ? 1 : 0);
        // Cleared on a later main-thread turn, like suppressLanguageChange.
        translationEngine.post(() -> suppressEngineChange = false);
    }

    private static String formatNumber(long value) {
        // Uses Locale.CHINA grouping, so commas fall every three digits.
        return String.format(Locale.CHINA, "%,d", value);
    }

    /**
     * Needs languageCodes to be built already. An unknown or null code maps to the first entry.
     */
    private int indexOfLanguage(String code) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(code)) return i;
        }
        return 0;
    }
}
