/*
 * Builds the TV startup and launcher dialogs, storing each choice as a boolean in UiSettings.prefs
 * under "launchAtBoot", "returnExternal" or "overrideHome". show is the main menu and branches to
 * the Home picker, the boot submenu, the accessibility disclosure or SystemSettingsTools. Submenus
 * that change a preference call their own entry method again, so the labels are rebuilt from the
 * fresh stored value. Where a system settings page may be absent on some firmware, the launch is
 * wrapped in a catch that shows an explanatory dialog instead.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

final class StartupSettings {
	/**
	 * Two-language lookup delegated to UiSettings.text, used by the dialogs that are only
	 * translated into Arabic and English.
	 */
	private static String text(Context context, String ar, String en) { return UiSettings.text(context, ar, en); }
	/**
	 * Five-language lookup keyed on UiSettings.language; any code other than "ar", "fr", "zh" or
	 * "ja" falls through to English, so "de" returns the en argument.
	 */
	private static String bootText(Context context, String en, String ar, String fr, String zh, String ja) {
		String language = UiSettings.language(context);
		return language.equals("ar") ? ar : language.equals("fr") ? fr : language.equals("zh") ? zh : language.equals("ja") ? ja : en;
	}

	/**
	 * Boot submenu: row 0 toggles the stored flag, row 1 opens the overlay-permission prompt, and
	 * any other row opens the help text.
	 */
	static void showBoot(Activity activity) {
		boolean enabled = UiSettings.prefs(activity).getBoolean("launchAtBoot", false);
		// Read once when the dialog is built; returning from system settings does not refresh this
		// label until showBoot runs again.
		boolean permission = Settings.canDrawOverlays(activity);
		String on = bootText(activity, "On", "مفعّل", "Activé", "开启", "オン");
		String off = bootText(activity, "Off", "متوقف", "Désactivé", "关闭", "オフ");
		String[] options = new String[]{
			bootText(activity, "Launch when TV starts · ", "التشغيل عند بدء التلفزيون · ", "Lancer au démarrage · ", "电视启动时打开 · ", "テレビ起動時に開く · ") + (enabled ? on : off),
			bootText(activity, "Background launch permission · ", "إذن الفتح من الخلفية · ", "Autorisation de lancement · ", "后台启动权限 · ", "バックグラウンド起動権限 · ") + (permission ? on : off),
			bootText(activity, "How it works", "طريقة التشغيل", "Fonctionnement", "使用说明", "使い方")
		};
		new AlertDialog.Builder(activity)
			.setTitle(bootText(activity, "Launch when TV starts", "التشغيل عند بدء التلفزيون", "Lancer au démarrage", "电视启动时打开", "テレビ起動時に開く"))
			.setItems(options, (d, n) -> {
				// enabled is captured when the dialog was built, so a tap writes its inverse; for
				// example false becomes true, and the showBoot call then rebuilds the list so the
				// first row reads "On".
				if (n == 0) { UiSettings.prefs(activity).edit().putBoolean("launchAtBoot", !enabled).apply(); showBoot(activity); }
				else if (n == 1) bootPermission(activity); else bootHelp(activity);
			})
			.setNegativeButton(bootText(activity, "Back", "رجوع", "Retour", "返回", "戻る"), null).show();
	}

	/**
	 * Shared by bootHelp and bootPermission, so both screens show the same instructions in the
	 * selected language.
	 */
	private static String bootHelpText(Activity activity) {
		return bootText(activity,
			"1. Turn on Launch when TV starts.\n2. If startup is blocked, open Background launch permission and manually allow Display over other apps for Morph TV.\n3. Restart the TV fully to test.\n\nYour current launcher stays selected. Morph TV does not draw an overlay. This option runs after a full system boot, not every wake from standby. Some Fire TV/Android TV firmware blocks startup or hides this permission. It cannot be guaranteed on every device. After Force stop, open Morph TV once again.",
			"١. فعّل التشغيل عند بدء التلفزيون.\n٢. لو الفتح ممنوع، افتح إذن الفتح من الخلفية واسمح يدويًا بالظهور فوق التطبيقات لـ Morph TV.\n٣. أعد تشغيل التلفزيون بالكامل للتجربة.\n\nاللانشر الحالي يفضل كما هو. التطبيق لا يرسم نافذة فوق التطبيقات. الخيار يعمل بعد إقلاع النظام بالكامل، وليس كل رجوع من السكون. بعض إصدارات Fire TV وAndroid TV تمنع الفتح أو تخفي الإذن؛ لا يمكن ضمانه على كل جهاز. بعد فرض الإيقاف، افتح Morph TV مرة أخرى.",
			"1. Activez le lancement au démarrage.\n2. Si nécessaire, autorisez manuellement Afficher par-dessus les autres applications pour Morph TV.\n3. Redémarrez complètement le téléviseur.\n\nLe lanceur actuel reste sélectionné. Morph TV ne dessine aucune superposition. Cette option concerne le démarrage complet, pas chaque sortie de veille. Certains appareils Fire TV/Android TV bloquent ce lancement ou masquent l’autorisation. Après un arrêt forcé, ouvrez Morph TV une fois.",
			"1. 开启电视启动时打开。\n2. 如启动被阻止，请在后台启动权限中手动允许 Morph TV 显示在其他应用上层。\n3. 完全重启电视以测试。\n\n不会更改当前桌面，也不会绘制悬浮窗。此选项仅适用于系统完整启动，不适用于每次待机唤醒。部分 Fire TV/Android TV 固件可能阻止启动或隐藏权限，无法保证所有设备均可用。强行停止后需重新打开一次应用。",
			"1. テレビ起動時に開くをオンにします。\n2. 必要なら起動権限から Morph TV の他のアプリの上に重ねて表示を手動で許可します。\n3. テレビを完全に再起動して確認します。\n\n現在のホームアプリは変更されず、オーバーレイも描画しません。完全なシステム起動が対象で、待機からの復帰ごとではありません。一部の Fire TV/Android TV では起動が制限され、権限画面がない場合もあります。強制停止後は一度アプリを開いてください。"
		);
	}

	/**
	 * Only the OK button leads back to the boot submenu; dismissing the dialog another way closes
	 * it without reopening the menu.
	 */
	private static void bootHelp(Activity activity) {
		new AlertDialog.Builder(activity).setMessage(bootHelpText(activity))
			.setPositiveButton("OK", (d, n) -> showBoot(activity)).show();
	}

	/**
	 * Explains the permission before sending the user to the system page; Cancel closes without
	 * returning to the boot submenu.
	 */
	private static void bootPermission(Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(bootText(activity, "Optional startup permission", "إذن اختياري للتشغيل", "Autorisation facultative", "可选启动权限", "任意の起動権限"))
			.setMessage(bootHelpText(activity))
			.setPositiveButton(bootText(activity, "Open system settings", "فتح إعدادات النظام", "Ouvrir les paramètres", "打开系统设置", "システム設定を開く"), (d, n) -> {
				// The "package:" URI points the overlay settings page at this app's own entry
				// rather than the full app list.
				try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()))); }
				catch (RuntimeException ex) {
					new AlertDialog.Builder(activity).setMessage(bootText(activity,
						"This TV does not expose this permission page. Startup may be restricted by its firmware.",
						"التلفزيون لا يعرض صفحة الإذن دي. النظام ممكن يمنع التشغيل التلقائي.",
						"Ce téléviseur ne propose pas cette page. Le démarrage peut être limité par son système.",
						"电视未提供此权限页面，系统可能限制自动启动。",
						"このテレビには権限画面がありません。自動起動が制限される場合があります。"))
						.setPositiveButton("OK", null).show();
				}
			})
			.setNegativeButton(bootText(activity, "Cancel", "إلغاء", "Annuler", "取消", "キャンセル"), null).show();
	}

	/**
	 * Toggles "returnExternal" from a single button whose label and action both depend on the
	 * value stored when the dialog opened.
	 */
	static void showReturn(Activity activity) {
		boolean enabled = UiSettings.prefs(activity).getBoolean("returnExternal", false);
		String message = text(activity,
			"اختياري: اضغط رجوع مرتين بسرعة للعودة إلى Morph TV من تطبيق أو مصدر فتحته منه. ضغطة واحدة تفضل للتنقل العادي. الخدمة تتابع اسم التطبيق وتستقبل أحداث الأزرار؛ تستخدم زر الرجوع فقط ولا تقرأ محتوى الشاشة أو الكتابة.\n\nبعد التفعيل، اسمح بخدمة Morph TV · Home navigation في تسهيلات الاستخدام. لو كانت مفعلة بالفعل، اقفلها وافتحها مرة ثانية للسماح بوظيفة الأزرار. بعض الأجهزة قد تمنع استقبال الأزرار.",
			"Optional: press Back twice quickly to return to Morph TV from an app or input opened here. A single Back keeps normal navigation. The service observes the app package and receives key events; it uses only Back, without reading screen contents or typed text.\n\nEnable Morph TV · Home navigation in Accessibility. If already enabled, turn it off and on again to allow key filtering. Some devices may block key events.");
		new AlertDialog.Builder(activity)
			.setTitle(text(activity, "رجوع سريع إلى Morph TV", "Quick return to Morph TV"))
			.setMessage(message)
			.setPositiveButton(text(activity, enabled ? "إيقاف" : "تفعيل وفتح الإذن", enabled ? "Turn off" : "Enable and open permission"), (d, n) -> {
				// The new value is written before HomeOverrideService.refresh is called.
				UiSettings.prefs(activity).edit().putBoolean("returnExternal", !enabled).apply(); HomeOverrideService.refresh();
				// Accessibility settings are opened only when turning the feature on (enabled was
				// false); turning it off just stores false.
				if (!enabled) try { activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
				catch (ActivityNotFoundException e) { new AlertDialog.Builder(activity).setMessage(text(activity,
					"افتح إعدادات التلفزيون ← تسهيلات الاستخدام وفعّل خدمة Morph TV يدويًا.",
					"Open TV Settings → Accessibility and enable Morph TV manually."))
					.setPositiveButton("OK", null).show(); }
			}).setNegativeButton(text(activity, "رجوع", "Back"), null).show();
	}

	/**
	 * Main menu. Row labels are built from the current Home holder, the accessibility grant and
	 * the stored flags, and refresh runs before home is queried.
	 */
	static void show(Activity activity) {
		HomeOverrideService.refresh(); ComponentName home = HomeOverrideService.home(activity);
		// self is true only when a Home app was resolved and its package equals this app's
		// package; null home gives false.
		boolean self = home != null && home.getPackageName().equals(activity.getPackageName());
		boolean granted = HomeOverrideService.granted(activity);
		boolean override = UiSettings.prefs(activity).getBoolean("overrideHome", false);
		boolean boot = UiSettings.prefs(activity).getBoolean("launchAtBoot", false);
		// Starts with the package name as the label, or "Not selected" when no Home app is
		// resolved.
		String label = self ? "Morph TV" : home == null ? text(activity, "لم يتم تحديدها", "Not selected") : home.getPackageName();
		// Tries to swap the package name for the app's display label; any lookup failure is
		// ignored and the package name stays.
		if (home != null && !self) try { label = String.valueOf(activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(home.getPackageName(), 0))); } catch (Exception ignored) {}
		String[] options = new String[]{
			text(activity, "اختيار واجهة Home · ", "Choose Home app · ") + label,
			text(activity, "تجاوز الواجهة الأصلية · ", "Override current launcher · ") + (override && granted ? text(activity, "مفعّل", "On") : override ? text(activity, "يحتاج إذن تسهيلات الاستخدام", "Needs accessibility permission") : text(activity, "متوقف", "Off")),
			text(activity, "التشغيل عند بدء التلفزيون · ", "Launch when TV starts · ") + (boot ? text(activity, "مفعّلة", "On") : text(activity, "متوقفة", "Off")),
			text(activity, "إذن تسهيلات الاستخدام · ", "Accessibility permission · ") + (granted ? text(activity, "مفعّل", "On") : text(activity, "غير مفعّل", "Off")),
			bootText(activity, "Android settings tools →", "أدوات إعدادات أندرويد →", "Outils de réglages Android →", "Android 设置工具 →", "Android 設定ツール →")
		};
		// Index 3, the accessibility row, falls into the final else and shows the disclosure
		// without setting the override flag.
		new AlertDialog.Builder(activity).setTitle(text(activity, "واجهة التلفزيون والتشغيل التلقائي", "TV home & startup")).setItems(options, (dialog, which) -> {
			if (which == 0) chooseHome(activity);
			else if (which == 1) {
				// An active override is switched off at once and the menu reopened; switching it
				// on must first pass through the disclosure dialog.
				if (override) {
					UiSettings.prefs(activity).edit().putBoolean("overrideHome", false).apply(); show(activity);
				} else disclosure(activity, true);
			} else if (which == 2) showBoot(activity);
			else if (which == 4) SystemSettingsTools.show(activity);
			else disclosure(activity, false);
		}).setNegativeButton(text(activity, "رجوع", "Back"), null).show();
	}

	/**
	 * Prefers the Android 10+ RoleManager Home role request; the result comes back to the
	 * activity's onActivityResult under request code 4701.
	 */
	private static void chooseHome(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) try {
			RoleManager roles = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
			// The return skips the Home settings fallback; if the role is unavailable or a
			// RuntimeException is thrown, execution falls through to it.
			if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)) { activity.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME), 4701); return; }
		} catch (RuntimeException ignored) {}
		// Fallback for older releases or firmware without the role, with a message if this
		// settings page is missing too.
		try { activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); }
		catch (ActivityNotFoundException e) { new AlertDialog.Builder(activity).setMessage(text(activity,
			"النظام لا يتيح اختيار Home هنا. جرّب تجاوز الواجهة الأصلية بإذن تسهيلات الاستخدام.",
			"This firmware does not expose the Home picker. Try the optional accessibility launcher override."))
			.setPositiveButton("OK", null).show(); }
	}

	/**
	 * continueToSystem is true only from the override row; from the permission row the same text
	 * is shown but "overrideHome" is left unchanged.
	 */
	private static void disclosure(Activity activity, boolean continueToSystem) {
		String base = text(activity,
			"الخدمة اختيارية. تراقب اسم حزمة ونافذة واجهة Home فقط، وتفتح Morph TV عند ظهورها. لا تقرأ محتوى الشاشة أو الكتابة ولا تتحكم في التطبيقات الأخرى. فعّل Morph TV · Home navigation يدويًا في صفحة تسهيلات الاستخدام. يمكن إيقاف الخدمة من نفس الصفحة. توافق التشغيل بعد السكون والإقلاع يعتمد على النظام.",
			"Optional service: observes the Home window package/activity name and opens Morph TV when that Home activity appears. It does not read screen contents or typed text, or control other apps. Manually enable Morph TV · Home navigation in Accessibility settings. Disable it on the same page anytime. Wake/boot behavior depends on the firmware.");
		// Adds a warning about competing launchers when HomeOverrideService reports that the other
		// launcher's accessibility service is enabled.
		if (HomeOverrideService.projectivyEnabled(activity)) base += "\n\n" + text(activity,
			"خدمة Projectivy مفعّلة. أوقف Override current launcher داخل Projectivy قبل تشغيل التجاوز هنا حتى لا يتعارض الاثنان.",
			"Projectivy accessibility is enabled. Turn off Override current launcher inside Projectivy before enabling Morph TV override, to avoid competing launchers.");
		new AlertDialog.Builder(activity).setTitle(text(activity, "تفعيل التنقل إلى Morph TV", "Enable Morph TV Home navigation")).setMessage(base)
			.setPositiveButton(text(activity, "متابعة إلى تسهيلات الاستخدام", "Continue to Accessibility"), (dialog, which) -> {
				// The flag is stored only when the user presses Continue; Cancel leaves the
				// override off.
				if (continueToSystem) UiSettings.prefs(activity).edit().putBoolean("overrideHome", true).apply();
				HomeOverrideService.refresh();
				try { activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
				catch (ActivityNotFoundException e) { new AlertDialog.Builder(activity).setMessage(text(activity,
					"هذا النظام لا يعرض إعدادات الخدمة. لا يمكن تفعيل الإذن تلقائيًا. افتح إعدادات التلفزيون ← تسهيلات الاستخدام إن كانت متاحة.",
					"This firmware does not expose this settings page. Permission cannot be enabled automatically. Open TV Settings → Accessibility if available.")).setPositiveButton("OK", null).show(); }
			}).setNegativeButton(text(activity, "إلغاء", "Cancel"), null).show();
	}
}
