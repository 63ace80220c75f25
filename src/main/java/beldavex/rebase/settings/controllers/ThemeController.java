/*
 * Builds the Themes and Accents settings content. getThemeSettings and getAccentSettings each
 * return a list of Setting sections made of dropdowns, buttons, 16x16 colour swatches and
 * clickable preview widgets. Swatches and previews read and write the current theme through
 * ThemeManager, and each change is persisted with ThemeManager.saveConfiguration. Edits to the
 * theme named "default" are blocked: the click opens the new-theme popup or shows a notification
 * instead. Structural changes such as import, create and delete rebuild the tab with refreshTab
 * and then re-fill the shared theme dropdown, so its list matches the registered themes.
 */
package beldavex.rebase.settings.controllers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.Theme;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.settings.ThemePersistence;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ColorPickerWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

public class ThemeController {

	/**
	 * One theme dropdown shared by every getThemeSettings call and by the import, create and
	 * delete actions. It starts with the registered theme names and the current theme selected,
	 * and each of those paths calls setItems to replace its items and selection.
	 */
	private final DropDownWidget<String> themeSelection = new DropDownWidget.Builder(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()))
			.selectedItem(ThemeManager.getCurrentTheme().getName())
			.size(80, 20).build();

	/**
	 * Inverts the red, green and blue channels and keeps alpha. Example: 0xFF336699 gives r = 255
	 * - 0x33 = 0xCC, g = 0x99 and b = 0x66, so the result is 0xFFCC9966. Used to mark the selected
	 * region in both preview widgets.
	 */
	private static int invertColor(int color) {
		int r = 255 - ((color >> 16) & 0xFF);
		int g = 255 - ((color >> 8) & 0xFF);
		int b = 255 - (color & 0xFF);
		return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Draws a "Normal" and a "Hover" mock element from the current theme's colours. A click on one
	 * of its regions reports the ThemeColor that region is painted with.
	 */
	public static class ThemeInteractivePreviewWidget extends AnimatedWidget {
		/**
		 * Only changes which region is drawn inverted; the click callback is what moves the
		 * editor's selection.
		 */
		private ThemeColor selectedComponent = ThemeColor.elementBackground;
		private final Consumer<ThemeColor> onComponentClick;
		/**
		 * Screen rectangles for each ThemeColor, rebuilt on every draw and read by onClick. Before
		 * the first draw the map is empty and clicks select nothing.
		 */
		private final Map<ThemeColor, Rectangle> componentRects = new HashMap<>();

		public ThemeInteractivePreviewWidget(Consumer<ThemeColor> onComponentClick) {
			// Fixed 250x80 size; drawContent derives both preview widths from getWidth.
			super(0, 0, 250, 80, "");
			this.setCursorHoverReactive(true);
			this.onComponentClick = onComponentClick;
		}

		public void setSelectedComponent(ThemeColor component) {
			this.selectedComponent = component;
		}

		/**
		 * Draws one mock element: an outer frame, a bottom strip, a border rectangle, an inset
		 * background and a centred label. Each region's rectangle is recorded under the ThemeColor
		 * used to paint it. The selected region is then painted again in its inverted colour, and
		 * anything that lies on top of it is redrawn.
		 */
		private void drawWidgetPreview(IDrawContext ctx, int x, int y, int w, int h, boolean isHover) {
			Theme theme = ThemeManager.getCurrentTheme();
			int s = 4;
			int bottomHeight = 8;

			// The hover preview uses the hover variants of background, border and text, so each
			// state's colours can be selected separately.
			ThemeColor bgColorKey = isHover ? ThemeColor.elementHoverBackground : ThemeColor.elementBackground;
			ThemeColor borderColorKey = isHover ? ThemeColor.elementHoverBorder : ThemeColor.elementBorder;
			ThemeColor textColorKey = isHover ? ThemeColor.textHover : ThemeColor.text;
			ThemeColor outerBorderColorKey = ThemeColor.globalOuterBorder;

			int bgColor = theme.getColor(bgColorKey, 0);
			int borderColor = theme.getColor(borderColorKey, 0);
			int textColor = theme.getColor(textColorKey, 0);
			int outerBorderColor = theme.getColor(outerBorderColorKey, 0);

			// Example with w = 110, h = 40 and s = 4: outerRect is (x-4, y-4, 118, 56) and covers
			// the main box plus the 8-pixel bottom strip. bgRect is (x+4, y+4, 102, 32), which
			// leaves a 4-pixel border ring visible.
			Rectangle outerRect = new Rectangle(x - s, y - s, w + 2 * s, h + bottomHeight + 2 * s);
			Rectangle mainRect = new Rectangle(x, y, w, h);
			Rectangle bgRect = new Rectangle(x + s, y + s, w - 2 * s, h - 2 * s);
			Rectangle bottomArea = new Rectangle(x, y + h, w, bottomHeight);
			String label = isHover ? "Hover" : "Normal";
			int tw = TextRenderer.tr.getWidth(label);
			// Centres the label; the code uses 9 as the text height. Example: h = 40 gives a top
			// of y + 15 + 1 = y + 16.
			Rectangle textRect = new Rectangle(x + (w - tw) / 2, y + (h - 9) / 2 + 1, tw, 9);

			// The rectangles nest: text inside background, background inside border, border inside
			// outer. onClick relies on this nesting and checks the inner regions first.
			componentRects.put(bgColorKey, bgRect);
			componentRects.put(borderColorKey, mainRect);
			componentRects.put(textColorKey, textRect);
			// Both previews share globalOuterBorder. Registering its rectangle only for the normal
			// preview means one click area and one highlight for that colour.
			if (!isHover) componentRects.put(outerBorderColorKey, outerRect);

			// Render
			ctx.fill(outerRect.x, outerRect.y, outerRect.x + outerRect.width, outerRect.y + outerRect.height,
					outerBorderColor);
			ctx.fill(bottomArea.x, bottomArea.y, bottomArea.x + bottomArea.width, bottomArea.y + bottomArea.height,
					bgColor);
			ctx.fill(bottomArea.x, bottomArea.y, bottomArea.x + bottomArea.width, bottomArea.y + bottomArea.height,
					1 << 30);

			// Painting order is outer, strip, border, background, then text, so each later region
			// covers the middle of the one before.
			ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, borderColor);
			ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
			ctx.drawText(label, textRect.x, textRect.y, textColor, Config.shadow);

			// Selection highlights
			if (selectedComponent == outerBorderColorKey && !isHover) {
				// The outer frame is filled with its inverted colour first, then every inner part
				// is redrawn over it. Only the ring that stays visible shows the highlight.
				ctx.fill(outerRect.x, outerRect.y, outerRect.x + outerRect.width, outerRect.y + outerRect.height,
						invertColor(outerBorderColor));
				ctx.fill(bottomArea.x, bottomArea.y, bottomArea.x + bottomArea.width, bottomArea.y + bottomArea.height,
						bgColor);
				ctx.fill(bottomArea.x, bottomArea.y, bottomArea.x + bottomArea.width, bottomArea.y + bottomArea.height,
						1 << 30);
				ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, borderColor);
				ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
				ctx.drawText(label, textRect.x, textRect.y, textColor, Config.shadow);
			} else if (selectedComponent == borderColorKey) {
				// Inverts the whole border rectangle, then redraws the background and label so
				// only the 4-pixel ring looks inverted.
				ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height,
						invertColor(borderColor));
				ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
				ctx.drawText(label, textRect.x, textRect.y, textColor, Config.shadow);
			} else if (selectedComponent == bgColorKey) {
				// Only the inner background is inverted, and the label is redrawn on top so it
				// stays readable.
				ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, invertColor(bgColor));
				ctx.drawText(label, textRect.x, textRect.y, textColor, Config.shadow);
			} else if (selectedComponent == textColorKey) {
				// Text selection redraws only the label, in its inverted colour.
				ctx.drawText(label, textRect.x, textRect.y, invertColor(textColor), Config.shadow);
			}
		}

		/**
		 * Clears the click map before drawing, so rectangles from an earlier layout or position
		 * cannot be hit.
		 */
		protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
			componentRects.clear();
			// With the default width of 250: (250 - 30) / 2 = 110. The previews sit at x + 10 and
			// x + 130, which leaves 10-pixel margins at both ends and in the middle.
			int previewWidth = (getWidth() - 30) / 2;
			int previewHeight = 40;
			drawWidgetPreview(ctx, getX() + 10, getY() + 10, previewWidth, previewHeight, false);
			drawWidgetPreview(ctx, getX() + 10 + previewWidth + 10, getY() + 10, previewWidth, previewHeight, true);
		}

		@Override
		public void onClick(double mouseX, double mouseY, int button) {
			// Inner regions come before the ones that enclose them, so a click inside the label
			// reports text rather than background, border or outer border. The first matching
			// rectangle wins and the loop returns.
			ThemeColor[] checkOrder = {ThemeColor.text, ThemeColor.textHover, ThemeColor.elementBackground,
					ThemeColor.elementHoverBackground, ThemeColor.elementBorder, ThemeColor.elementHoverBorder,
					ThemeColor.globalOuterBorder};
			for (ThemeColor component : checkOrder) {
				Rectangle rect = componentRects.get(component);
				if (rect != null && rect.contains(mouseX, mouseY)) {
					onComponentClick.accept(component);
					return;
				}
			}
		}

		protected void drawBackground(IDrawContext context) {
			// Intentionally empty: no background
		}

		protected void drawBorder(IDrawContext context) {
			// Intentionally empty: no border
		}
	}

	/**
	 * The same two-state preview as the theme widget, but its colours come from an Accent, and
	 * regions are reported by field-name strings instead of ThemeColor values.
	 */
	public static class AccentInteractivePreviewWidget extends AnimatedWidget {
		private Accent accent;
		/**
		 * Not final: getAccentSettings builds the widget with null here and assigns the real
		 * callback afterwards, before the widget is drawn or clicked.
		 */
		private Consumer<String> onComponentClick;
		/**
		 * Starts null, which means nothing is highlighted until setSelectedComponent is called.
		 */
		private String selectedComponent;
		private final Map<String, Rectangle> componentRects = new HashMap<>();

		public AccentInteractivePreviewWidget(Accent accent, Consumer<String> onComponentClick) {
			super(0, 0, 250, 80, "");
			this.setCursorHoverReactive(true);
			this.accent = accent;
			this.onComponentClick = onComponentClick;
		}

		/**
		 * Replaces the Accent that the next draw reads; the editor calls this after rebuilding the
		 * accent from its edited fields.
		 */
		@Override
		public void setAccent(Accent accent) {
			this.accent = accent;
		}

		public void setSelectedComponent(String component) {
			this.selectedComponent = component;
		}

		/**
		 * Same geometry as the theme preview, with a bottom strip in its own accent colour and no
		 * label. The component strings recorded here must match the MutableAccentProps field
		 * names, because the click callback passes them to its getColor.
		 */
		private void drawWidgetPreview(IDrawContext ctx, int x, int y, int w, int h, boolean isHover) {
			int s = 4;
			int bottomHeight = 8;

			int bgColor = isHover ? accent.getAccentDarkHoverColor() : accent.getAccentDarkColor();
			int borderColor = isHover ? accent.getAccentHoverColor() : accent.getAccentColor();
			int outerBorderColor = accent.getOuterBorderColor();
			int bottomColor = isHover ? accent.getBottomHoverColor() : accent.getBottomColor();

			// The hover preview reports the hover field names and the normal preview the plain
			// ones. outerBorderColor is shared, like globalOuterBorder in the theme widget.
			String bgComp = isHover ? "accentDarkHoverColor" : "accentDarkColor";
			String borderComp = isHover ? "accentHoverColor" : "accentColor";
			String outerComp = "outerBorderColor";
			String bottomComp = isHover ? "bottomHoverColor" : "bottomColor";

			// bottomRect lies below mainRect, not inside it, but it is still inside outerRect.
			Rectangle outerRect = new Rectangle(x - s, y - s, w + 2 * s, h + bottomHeight + 2 * s);
			Rectangle bottomRect = new Rectangle(x, y + h, w, bottomHeight);
			Rectangle mainRect = new Rectangle(x, y, w, h);
			Rectangle bgRect = new Rectangle(x + s, y + s, w - 2 * s, h - 2 * s);

			// The outer rectangle is recorded only for the normal preview, so outerBorderColor has
			// one click area.
			componentRects.put(bgComp, bgRect);
			componentRects.put(borderComp, mainRect);
			componentRects.put(bottomComp, bottomRect);
			if (!isHover) {
				componentRects.put(outerComp, outerRect);
			}

			// Draw based on priority: outer -> main elements
			ctx.fill(outerRect.x, outerRect.y, outerRect.x + outerRect.width, outerRect.y + outerRect.height,
					outerBorderColor);
			// Unlike the theme preview, the strip gets a single fill in its own bottom colour.
			ctx.fill(bottomRect.x, bottomRect.y, bottomRect.x + bottomRect.width, bottomRect.y + bottomRect.height,
					bottomColor);
			ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height, borderColor);
			ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);

			// Add highlighting if component is selected
			if (selectedComponent != null) {
				// Same redraw-over-inverted approach as the theme widget: the inner parts cover
				// the inverted outer fill, leaving only its ring visible.
				if (selectedComponent.equals(outerComp) && !isHover) {
					ctx.fill(outerRect.x, outerRect.y, outerRect.x + outerRect.width, outerRect.y + outerRect.height,
							invertColor(outerBorderColor));
					ctx.fill(bottomRect.x, bottomRect.y, bottomRect.x + bottomRect.width,
							bottomRect.y + bottomRect.height, bottomColor);
					ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height,
							borderColor);
					ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
				} else if (selectedComponent.equals(bottomComp)) {
					// The strip sits outside mainRect, so inverting it needs no redraw of other
					// regions.
					ctx.fill(bottomRect.x, bottomRect.y, bottomRect.x + bottomRect.width,
							bottomRect.y + bottomRect.height, invertColor(bottomColor));
				} else if (selectedComponent.equals(borderComp)) {
					// The background is redrawn so only the border ring shows inverted.
					ctx.fill(mainRect.x, mainRect.y, mainRect.x + mainRect.width, mainRect.y + mainRect.height,
							invertColor(borderColor));
					ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, bgColor);
				} else if (selectedComponent.equals(bgComp)) {
					// A selected component that matches none of the names, such as "baseColor",
					// leaves every region in its normal colour.
					ctx.fill(bgRect.x, bgRect.y, bgRect.x + bgRect.width, bgRect.y + bgRect.height, invertColor(bgColor));
				}
			}
		}

		protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
			// Clear rectangles to avoid stale click areas
			componentRects.clear();
			int previewWidth = (getWidth() - 30) / 2;
			int previewHeight = 40;
			drawWidgetPreview(ctx, getX() + 10, getY() + 10, previewWidth, previewHeight, false);
			drawWidgetPreview(ctx, getX() + 10 + previewWidth + 10, getY() + 10, previewWidth, previewHeight, true);
		}

		@Override
		public void onClick(double mouseX, double mouseY, int button) {
			// Background names come before border names, and the outer border comes last. A click
			// inside the inset reports the dark colour rather than the enclosing border or frame.
			String[] checkOrder = {"accentDarkColor", "accentDarkHoverColor", "accentColor", "accentHoverColor",
					"bottomColor", "bottomHoverColor", "outerBorderColor"};
			for (String comp : checkOrder) {
				Rectangle r = componentRects.get(comp);
				if (r != null && r.contains(mouseX, mouseY)) {
					onComponentClick.accept(comp);
					return;
				}
			}
		}

		protected void drawBackground(IDrawContext context) {
			// Intentionally empty: no background
		}

		protected void drawBorder(IDrawContext context) {
			// Intentionally empty: no border
		}
	}


	/**
	 * Builds the Themes tab as sections: management actions, an interactive editor with one
	 * swatch, then grouped swatch rows for each ThemeColor category. Each swatch left-click opens
	 * a colour picker, and each right-click resets that colour to the "default" theme's value.
	 */
	public List<Setting> getThemeSettings() {
		List<Setting> settings = new ArrayList<>();
		// Captured once per build. All button lambdas below use this screen to open popups and
		// pickers, and to call refreshTab.
		Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();

		var themeManagement = new Setting.Builder("Theme Management");
		// Re-fills the shared dropdown on each rebuild, so themes added or removed since the last
		// build appear correctly.
		themeSelection.setItems(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()), ThemeManager.getCurrentTheme().getName());
		// The selection is written to the config and to ThemeManager, then the tab is rebuilt so
		// every swatch shows the newly selected theme's colours.
		themeSelection.setOnSelectionChanged(newThemeName -> {
			Config.configManager.setCurrentTheme(newThemeName);
			ThemeManager.setCurrentTheme(newThemeName);
			if (currentScreen instanceof SettingsScreen ss) ss.refreshTab("Themes");
		});
		themeManagement.addWidget("Current Theme", themeSelection, 20);
		// Import and New only run when the captured screen is a SettingsScreen, because their
		// popups and refresh need one. Export works from any screen.
		themeManagement.addRow("Theme Actions", false, 20,

			new AnimatedButton.Builder()
				.label("Import")
				.onClick(() -> {if (currentScreen instanceof SettingsScreen ss) importTheme(ss);})
				.build(),

			new AnimatedButton.Builder()
				.label("Export")
				.onClick(() -> exportTheme(ThemeManager.getCurrentTheme()))
				.build()
		);
		// Delete always targets the current theme; deleteTheme refuses "default" and the last
		// remaining theme.
		themeManagement.addRow("", false, 20,
			new AnimatedButton.Builder()
				.label("New")
				.onClick(() -> {if (currentScreen instanceof SettingsScreen ss) createNewTheme(ss);})
				.build(),

			new AnimatedButton.Builder()
				.label("Delete")
				.accentType(ThemeManager.getAccent("danger"))
				.onClick(() -> {if (currentScreen instanceof SettingsScreen ss) deleteTheme(ss, ThemeManager.getCurrentTheme().getName());})
				.build()
		);
		settings.add(themeManagement.build());

		Setting.Builder colorSettings = new Setting.Builder("Theme Colors");

		// Local holder so the lambdas below can read and change the selected colour, since
		// captured locals must be effectively final.
		class EditorState { ThemeColor selectedColor = ThemeColor.elementBackground; }
		EditorState state = new EditorState();

		// An inactive text input that only displays the name of the selected ThemeColor.
		TextInputWidget selectedLabel = new TextInputWidget.Builder()
			.text("Selected: " + state.selectedColor.name())
			.dynamicWidth(true)
			.active(false).build();

		// Swatch for the colour selected in the preview; its icon is redrawn whenever the
		// selection or the colour changes.
		SquareButtonWidget colorPreview = new SquareButtonWidget.Builder().size(16, 16).build();

		AtomicReference<ThemeInteractivePreviewWidget> previewWidgetRef = new AtomicReference<>();
		// A click in the preview moves the shared selection and updates the label, the swatch icon
		// and the highlighted region together.
		ThemeInteractivePreviewWidget previewWidget = new ThemeInteractivePreviewWidget(component -> {
			state.selectedColor = component;
			selectedLabel.setText("Selected: " + component.name());
			colorPreview.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(component, 0)));
			previewWidgetRef.get().setSelectedComponent(component);
		});
		previewWidgetRef.set(previewWidget);
		// Highlights the initial selection (elementBackground) before the user clicks anything.
		previewWidget.setSelectedComponent(state.selectedColor);

		colorPreview.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(state.selectedColor, 0)));
		// Reads state.selectedColor when clicked, not when built, so the swatch always edits the
		// colour currently selected in the preview.
		colorPreview.action = () -> {
			// Keep default theme immutable
			if(ThemeManager.getCurrentTheme().getName().equals("default")){
				// On the built-in theme, a left click opens the new-theme popup (or shows a notice
				// outside the settings screen) instead of editing.
				if(currentScreen instanceof  SettingsScreen ss) createNewTheme(ss);
				else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
				return;
			}
			// The picker opens with the current value. On confirm, the colour is written into the
			// current theme and saved, and the icon is refreshed; the preview picks up the change
			// on its next draw because it reads colours live.
			openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(state.selectedColor, 0), newColor -> {
				ThemeManager.getCurrentTheme().setColor(state.selectedColor, newColor);
				ThemeManager.saveConfiguration();
				colorPreview.setIcon(createColorPreviewImage(newColor));
			});
		};
		// Right-click resets the selected colour to the value in the "default" theme.
		colorPreview.rightClickAction = () -> {
			if(ThemeManager.getCurrentTheme().getName().equals("default")){
				new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
				return;
			}
			Theme def = ThemeManager.getTheme("default");
			// Falls back to 0 when no "default" theme is registered.
			int dv = def != null ? def.getColor(state.selectedColor, 0) : 0;
			ThemeManager.getCurrentTheme().setColor(state.selectedColor, dv);
			ThemeManager.saveConfiguration();
			colorPreview.setIcon(createColorPreviewImage(dv));
			// Re-applies the selection so the highlight stays on the colour that was reset.
			previewWidgetRef.get().setSelectedComponent(state.selectedColor);
		};
		selectedLabel.setHeight(16);

		// Fixed row heights: 60 for the preview and 16 for the swatch row.
		colorSettings.addWidget("Preview", previewWidget, 60);
		colorSettings.addRow("", "", false, 16,
			colorPreview,
			selectedLabel
		);
		settings.add(colorSettings.build());

		// Each of the following groups follows the same pattern: one swatch and one inactive name
		// label per key. The per-key left-click and right-click behaviour matches the editor
		// swatch.
		Setting.Builder backgroundGroup = new Setting.Builder("Background");
		List<AnimatedWidget> backgroundRow = new ArrayList<>();

		ThemeColor[] backgroundKeys = new ThemeColor[]{ThemeColor.background, ThemeColor.innerBackground, ThemeColor.innerBorder, ThemeColor.innerBackgroundSelected};
		// Each iteration has its own key and btn, so every lambda edits and repaints only its own
		// colour.
		for(ThemeColor key : backgroundKeys){
			SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16,16).build();
			btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
			// Reads the current theme when clicked, so after switching themes the swatch edits the
			// new current theme.
			btn.action = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
					ThemeManager.getCurrentTheme().setColor(key, newColor);
					ThemeManager.saveConfiguration();
					btn.setIcon(createColorPreviewImage(newColor));
				});
			};
			// Resets only this key, using the "default" theme's value or 0 when that theme is
			// missing.
			btn.rightClickAction = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				Theme def = ThemeManager.getTheme("default");
				int dv = def != null ? def.getColor(key, 0) : 0;
				ThemeManager.getCurrentTheme().setColor(key, dv);
				ThemeManager.saveConfiguration();
				btn.setIcon(createColorPreviewImage(dv));
			};
			// The label shows the enum constant's name and sizes itself to its text.
			IconButton nameLabel = new IconButton.Builder()
				.label(key.name())
				.size(0, 16)
				.autoWidthOnTextChange(true)
				.active(false).build();
			backgroundRow.add(btn);
			backgroundRow.add(nameLabel);
		}
		// All eight widgets of this group (four swatches, four labels) go into a single row.
		backgroundGroup.addRow("", "", true, 16, backgroundRow.toArray(new AnimatedWidget[0]));
		settings.add(backgroundGroup.build());

		Setting.Builder elementsGroup = new Setting.Builder("Elements");
		List<AnimatedWidget> elementsRow = new ArrayList<>();

		ThemeColor[] elementKeys = new ThemeColor[]{ThemeColor.elementBackground, ThemeColor.elementBorder, ThemeColor.elementHoverBackground, ThemeColor.elementHoverBorder};
		for(ThemeColor key : elementKeys){
			SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16,16).build();
			btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
			btn.action = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
					ThemeManager.getCurrentTheme().setColor(key, newColor);
					ThemeManager.saveConfiguration();
					btn.setIcon(createColorPreviewImage(newColor));
				});
			};
			btn.rightClickAction = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				Theme def = ThemeManager.getTheme("default");
				int dv = def != null ? def.getColor(key, 0) : 0;
				ThemeManager.getCurrentTheme().setColor(key, dv);
				ThemeManager.saveConfiguration();
				btn.setIcon(createColorPreviewImage(dv));
			};
			IconButton nameLabel = new IconButton.Builder()
				.label(key.name())
				.size(0, 16)
				.autoWidthOnTextChange(true)
				.active(false).build();
			elementsRow.add(btn);
			elementsRow.add(nameLabel);
		}
		elementsGroup.addRow("", "", true, 16, elementsRow.toArray(new AnimatedWidget[0]));
		settings.add(elementsGroup.build());

		Setting.Builder clickableGroup = new Setting.Builder("Clickable State");
		List<AnimatedWidget> clickableRow = new ArrayList<>();

		// Only two keys, so this row holds four widgets.
		ThemeColor[] clickableKeys = new ThemeColor[]{ThemeColor.inClickableBackground, ThemeColor.inClickableBorder};
		for(ThemeColor key : clickableKeys){
			SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16,16).build();
			btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
			btn.action = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
					ThemeManager.getCurrentTheme().setColor(key, newColor);
					ThemeManager.saveConfiguration();
					btn.setIcon(createColorPreviewImage(newColor));
				});
			};
			btn.rightClickAction = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				Theme def = ThemeManager.getTheme("default");
				int dv = def != null ? def.getColor(key, 0) : 0;
				ThemeManager.getCurrentTheme().setColor(key, dv);
				ThemeManager.saveConfiguration();
				btn.setIcon(createColorPreviewImage(dv));
			};
			IconButton nameLabel = new IconButton.Builder()
				.label(key.name())
				.size(0, 16)
				.autoWidthOnTextChange(true)
				.active(false).build();
			clickableRow.add(btn);
			clickableRow.add(nameLabel);
		}
		clickableGroup.addRow("", "", true, 16, clickableRow.toArray(new AnimatedWidget[0]));
		settings.add(clickableGroup.build());

		Setting.Builder textGroup = new Setting.Builder("Text & Borders");
		List<AnimatedWidget> textRow = new ArrayList<>();

		// globalOuterBorder is grouped here with the text colours; it is also selectable in the
		// preview.
		ThemeColor[] textKeys = new ThemeColor[]{ThemeColor.text, ThemeColor.textDark, ThemeColor.textHover, ThemeColor.globalOuterBorder};
		for(ThemeColor key : textKeys){
			SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16,16).build();
			btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
			btn.action = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
					ThemeManager.getCurrentTheme().setColor(key, newColor);
					ThemeManager.saveConfiguration();
					btn.setIcon(createColorPreviewImage(newColor));
				});
			};
			btn.rightClickAction = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				Theme def = ThemeManager.getTheme("default");
				int dv = def != null ? def.getColor(key, 0) : 0;
				ThemeManager.getCurrentTheme().setColor(key, dv);
				ThemeManager.saveConfiguration();
				btn.setIcon(createColorPreviewImage(dv));
			};
			IconButton nameLabel = new IconButton.Builder()
				.label(key.name())
				.size(0, 16)
				.autoWidthOnTextChange(true)
				.active(false).build();
			textRow.add(btn);
			textRow.add(nameLabel);
		}
		textGroup.addRow("", "", true, 16, textRow.toArray(new AnimatedWidget[0]));
		settings.add(textGroup.build());

		Setting.Builder selectionCursorGroup = new Setting.Builder("Selection & Cursor");
		List<AnimatedWidget> selectionRow = new ArrayList<>();

		ThemeColor[] selectionKeys = new ThemeColor[]{ThemeColor.selection, ThemeColor.cursor, ThemeColor.cursorAnimated};
		for(ThemeColor key : selectionKeys){
			SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16,16).build();
			btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
			btn.action = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
					ThemeManager.getCurrentTheme().setColor(key, newColor);
					ThemeManager.saveConfiguration();
					btn.setIcon(createColorPreviewImage(newColor));
				});
			};
			btn.rightClickAction = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				Theme def = ThemeManager.getTheme("default");
				int dv = def != null ? def.getColor(key, 0) : 0;
				ThemeManager.getCurrentTheme().setColor(key, dv);
				ThemeManager.saveConfiguration();
				btn.setIcon(createColorPreviewImage(dv));
			};
			IconButton nameLabel = new IconButton.Builder()
				.label(key.name())
				.size(0, 16)
				.autoWidthOnTextChange(true)
				.active(false).build();
			selectionRow.add(btn);
			selectionRow.add(nameLabel);
		}
		selectionCursorGroup.addRow("", "", true, 16, selectionRow.toArray(new AnimatedWidget[0]));
		settings.add(selectionCursorGroup.build());

		Setting.Builder syntaxGroup = new Setting.Builder("Syntax");
		// Eight syntax keys are split into rows of four swatch-and-label pairs by the counter
		// below.
		ThemeColor[] syntaxKeys = new ThemeColor[]{ThemeColor.syntaxComment, ThemeColor.syntaxGlobalVar, ThemeColor.syntaxLocalVar, ThemeColor.syntaxKeyword, ThemeColor.syntaxString, ThemeColor.syntaxNumber, ThemeColor.syntaxBoolean, ThemeColor.syntaxKey};
		List<AnimatedWidget> syntaxRow = new ArrayList<>();
		// Counts processed keys so a row can be flushed after every fourth one.
		int count = 0;
		for(ThemeColor key : syntaxKeys){
			SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16,16).build();
			btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
			btn.action = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
					ThemeManager.getCurrentTheme().setColor(key, newColor);
					ThemeManager.saveConfiguration();
					btn.setIcon(createColorPreviewImage(newColor));
				});
			};
			btn.rightClickAction = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				Theme def = ThemeManager.getTheme("default");
				int dv = def != null ? def.getColor(key, 0) : 0;
				ThemeManager.getCurrentTheme().setColor(key, dv);
				ThemeManager.saveConfiguration();
				btn.setIcon(createColorPreviewImage(dv));
			};
			IconButton nameLabel = new IconButton.Builder()
				.label(key.name())
				.size(0, 16)
				.autoWidthOnTextChange(true)
				.active(false).build();
			syntaxRow.add(btn);
			syntaxRow.add(nameLabel);
			count++;
			// With eight keys, rows are flushed after keys 4 and 8, giving two rows of eight
			// widgets each and leaving nothing over.
			if(count % 4 == 0){
				syntaxGroup.addRow("", "", true, 16, syntaxRow.toArray(new AnimatedWidget[0]));
				// Clearing after toArray is needed, because the snapshot already holds the flushed
				// widgets.
				syntaxRow.clear();
			}
		}
		// Flushes a final partial row; with a key count that is a multiple of four, nothing
		// remains here.
		if(!syntaxRow.isEmpty()){
			syntaxGroup.addRow("", "", true, 16, syntaxRow.toArray(new AnimatedWidget[0]));
		}
		settings.add(syntaxGroup.build());

		Setting.Builder terminalGroup = new Setting.Builder("Terminal");
		// Six keys: one full row of four pairs is flushed in the loop, and the remaining two pairs
		// are added by the check after it.
		ThemeColor[] terminalKeys = new ThemeColor[]{ThemeColor.terminalStatusBar, ThemeColor.terminalText, ThemeColor.terminalTextInput, ThemeColor.terminalWarn, ThemeColor.terminalError, ThemeColor.terminalInfo};
		List<AnimatedWidget> terminalRow = new ArrayList<>();
		int terminalCount = 0;
		for(ThemeColor key : terminalKeys){
			SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16,16).build();
			btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
			btn.action = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
					ThemeManager.getCurrentTheme().setColor(key, newColor);
					ThemeManager.saveConfiguration();
					btn.setIcon(createColorPreviewImage(newColor));
				});
			};
			btn.rightClickAction = () -> {
				if(ThemeManager.getCurrentTheme().getName().equals("default")){
					new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
					return;
				}
				Theme def = ThemeManager.getTheme("default");
				int dv = def != null ? def.getColor(key, 0) : 0;
				ThemeManager.getCurrentTheme().setColor(key, dv);
				ThemeManager.saveConfiguration();
				btn.setIcon(createColorPreviewImage(dv));
			};
			IconButton nameLabel = new IconButton.Builder()
				.label(key.name())
				.size(0, 16)
				.autoWidthOnTextChange(true)
				.active(false).build();
			terminalRow.add(btn);
			terminalRow.add(nameLabel);
			terminalCount++;
			// Same rule as the syntax group: flush every fourth key.
			if(terminalCount % 4 == 0){
				terminalGroup.addRow("", "", true, 16, terminalRow.toArray(new AnimatedWidget[0]));
				terminalRow.clear();
			}
		}
		// Adds the last two terminal entries.
		if(!terminalRow.isEmpty()){
			terminalGroup.addRow("", "", true, 16, terminalRow.toArray(new AnimatedWidget[0]));
		}
		settings.add(terminalGroup.build());

		return settings;
	}

	/**
	 * A mutable copy of one accent's colours for the editor. It can rebuild an Accent either from
	 * a single base colour or from its eight explicit fields.
	 */
	private static class MutableAccentProps {
		final String name;
		/**
		 * Name used in the component string for the base colour; it is handled separately because
		 * it is an Integer that can be null.
		 */
		public static final String BASE_COLOR_COMPONENT = "baseColor";
		/**
		 * Null means the accent has no base colour and its explicit fields are the source of
		 * truth.
		 */
		Integer baseColor;
		int accentColor, accentHoverColor, accentDarkColor, accentDarkHoverColor, bottomColor, bottomHoverColor, outerBorderColor;

		MutableAccentProps(Accent accent) {
			this.name = accent.getName();
			this.baseColor = accent.getBaseColor();
			updateFromAccent(accent);
		}

		/**
		 * Copies every explicit colour from a, but not the name or the base colour.
		 */
		void updateFromAccent(Accent a) {
			this.accentColor = a.getAccentColor();
			this.accentHoverColor = a.getAccentHoverColor();
			this.accentDarkColor = a.getAccentDarkColor();
			this.accentDarkHoverColor = a.getAccentDarkHoverColor();
			this.bottomColor = a.getBottomColor();
			this.bottomHoverColor = a.getBottomHoverColor();
			this.outerBorderColor = a.getOuterBorderColor();
		}

		/**
		 * When baseColor is set, the accent is derived entirely from it via Accent.fromBaseColor,
		 * and the explicit fields are ignored. Edits to single fields only reach the result while
		 * baseColor is null.
		 */
		Accent toAccent() {
			if (baseColor != null) {
				return Accent.fromBaseColor(name, baseColor);
			}
			// Argument order is the name, then each hover colour before its normal one, then the
			// outer border, as in createNewAccent.
			return new Accent(name, accentHoverColor, accentColor, accentDarkHoverColor, accentDarkColor, bottomHoverColor, bottomColor, outerBorderColor);
		}

		// Reads a color field by its component name
		int getColor(String compName) {
			// Reports 0 for the base colour when the accent has none.
			if (BASE_COLOR_COMPONENT.equals(compName)) return baseColor != null ? baseColor : 0;
			// Looks up a field by the component name, so the preview's strings must match the
			// field names exactly. Unknown names return 0.
			try { return (int) this.getClass().getDeclaredField(compName).get(this); } catch (Exception e) { return 0; }
		}

		// Writes a color field by its component name
		void setColor(String compName, int color) {
			// Setting the base colour also refreshes all explicit fields from the accent derived
			// from it, so getColor on any field matches what toAccent will produce.
			if (BASE_COLOR_COMPONENT.equals(compName)) {
				this.baseColor = color;
				updateFromAccent(this.toAccent());
			} else {
				// Unknown names are ignored, which leaves every field unchanged.
				try { this.getClass().getDeclaredField(compName).set(this, color); } catch (Exception e) { /* ignore */ }
			}
		}
	}


	/**
	 * Builds the Accents tab: a management section, then one section per accent of the current
	 * theme with a preview, a selected-colour swatch and a Delete button. Each section keeps its
	 * own props and selection, so edits in one accent's section do not touch the others.
	 */
	public List<Setting> getAccentSettings() {
        List<Setting> settings = new ArrayList<>();
        var currentScreen = ScreenManager.getInstance().getCurrentScreen();

        var accentManagement = new Setting.Builder("Accent Management");
        // The theme is captured at build time; edits write to this object and rely on refreshTab
        // rebuilding after theme changes.
        var currentTheme = ThemeManager.getCurrentTheme();
        List<String> accentNames = new ArrayList<>(currentTheme.getAccents().keySet());
        String currentDefaultAccentName = currentTheme.getDefaultAccentName();

        // Setting the default accent is blocked on the "default" theme, like the colour edits.
        accentManagement.addDropdown("Default Accent", accentNames, currentDefaultAccentName, s -> s, newAccentName -> {
            if(ThemeManager.getCurrentTheme().getName().equals("default")){
                if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                return;
            }
            currentTheme.setDefaultAccentName(newAccentName);
            ThemeManager.saveConfiguration();
        });

        // createNewAccent adds the accent to the current theme and refreshes this tab.
        accentManagement.addRow("", false, 20, new AnimatedButton.Builder()
                .label("New Accent")
                .onClick(() -> {
                    if(ThemeManager.getCurrentTheme().getName().equals("default")){
                        if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                        return;
                    }
                    if (currentScreen instanceof SettingsScreen ss) createNewAccent(ss);
                })
                .build());

        settings.add(accentManagement.build());

        // One section per accent in the current theme's map.
        for (var accent : currentTheme.getAccents().values()) {
            var accentSetting = new Setting.Builder(accent.getName());
            // Shared by this section's lambdas, so successive picker and reset edits build on each
            // other.
            final var props = new MutableAccentProps(accent);
            var preview = new AccentInteractivePreviewWidget(accent, null);
            accentSetting.addWidget("", preview, 60);

            // Inactive label showing the selected component's field name.
            TextInputWidget selectedLabel = new TextInputWidget.Builder().dynamicWidth(true).active(false).size(16, 16).build();
            SquareButtonWidget colorPreviewButton = new SquareButtonWidget.Builder().size(16, 16).build();

            // This object holds the state for this specific accent's UI
            class EditorState { String selectedComponent = props.baseColor != null ? MutableAccentProps.BASE_COLOR_COMPONENT : "accentColor"; }
            // Starts on "baseColor" for accents that have a base colour and on accentColor
            // otherwise.
            EditorState state = new EditorState();

            // Selection handling works only on this accent's local state
            Consumer<String> onComponentClick = (component) -> {
                // Keeps the state, the preview highlight, the label and the swatch icon in step
                // for this accent only.
                state.selectedComponent = component;
                preview.setSelectedComponent(component); // Update only this preview widget
                selectedLabel.setText(component); // Update only this label
                colorPreviewButton.setIcon(createColorPreviewImage(props.getColor(component))); // Update only this button
            };

            preview.onComponentClick = onComponentClick;
            // The swatch edits whichever component is selected in state at click time.
            colorPreviewButton.action = () -> {
                if(ThemeManager.getCurrentTheme().getName().equals("default")){
                    if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                // On confirm: write the component, rebuild the accent, store it in the captured
                // theme, save, then repaint this preview and swatch.
                openColorPicker(currentScreen, props.getColor(state.selectedComponent), newColor -> {
                    props.setColor(state.selectedComponent, newColor);
                    // For a base-colour accent, this derives every colour from the base, so the
                    // previewed accent matches props.
                    final var newAccent = props.toAccent();
                    currentTheme.addAccent(newAccent);
                    ThemeManager.saveConfiguration();

                    // Update only the local UI components
                    preview.setAccent(newAccent);
                    colorPreviewButton.setIcon(createColorPreviewImage(newColor));
                });
            };

            // Resets the selected component to the same-named accent in the "default" theme, or to
            // the accent this section was built from when there is none.
            colorPreviewButton.rightClickAction = () -> {
                if(ThemeManager.getCurrentTheme().getName().equals("default")){
                    new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                    return;
                }
                // Try to get the same accent from the default theme
                var defaultTheme = ThemeManager.getTheme("default");
                Accent base = defaultTheme != null ? defaultTheme.getAccent(accent.getName()) : null;
                // Fallback: use the current accent
                if (base == null) base = accent;
                if(MutableAccentProps.BASE_COLOR_COMPONENT.equals(state.selectedComponent)) {
                    if (base.getBaseColor() != null) {
                        props.setColor(MutableAccentProps.BASE_COLOR_COMPONENT, base.getBaseColor());
                    } else {
                        props.baseColor = null; // detach from base color, use the explicit color fields
                        // Copies all explicit colours from base, not just the selected one, since
                        // every field now defines the accent.
                        props.updateFromAccent(base);
                    }
                } else if (state.selectedComponent.equals("accentHoverColor")) {
                    // Only the selected field is reset; if props still holds a base colour,
                    // toAccent ignores this field.
                    props.setColor("accentHoverColor", base.getAccentHoverColor());
                } else if (state.selectedComponent.equals("accentColor")) {
                    props.setColor("accentColor", base.getAccentColor());
                } else if (state.selectedComponent.equals("accentDarkHoverColor")) {
                    props.setColor("accentDarkHoverColor", base.getAccentDarkHoverColor());
                } else if (state.selectedComponent.equals("accentDarkColor")) {
                    props.setColor("accentDarkColor", base.getAccentDarkColor());
                } else if (state.selectedComponent.equals("bottomHoverColor")) {
                    props.setColor("bottomHoverColor", base.getBottomHoverColor());
                } else if (state.selectedComponent.equals("bottomColor")) {
                    props.setColor("bottomColor", base.getBottomColor());
                } else if (state.selectedComponent.equals("outerBorderColor")) {
                    props.setColor("outerBorderColor", base.getOuterBorderColor());
                }
                // Rebuilt, stored and saved the same way as the picker path, so both kinds of edit
                // persist identically.
                final var newAccent = props.toAccent();
                currentTheme.addAccent(newAccent);
                ThemeManager.saveConfiguration();
                
                // Update only the local UI components
                preview.setAccent(newAccent);
                // Reads the value back from props, which for the base colour reflects the fields
                // recomputed from it.
                colorPreviewButton.setIcon(createColorPreviewImage(props.getColor(state.selectedComponent)));
            };

            if (props.baseColor != null) {
                 // For base-colour accents, every preview click selects "baseColor", so each
                 // region leads to editing the single colour that all the others are derived from.
                 preview.onComponentClick = (c) -> onComponentClick.accept(MutableAccentProps.BASE_COLOR_COMPONENT);
            }

            onComponentClick.accept(state.selectedComponent); // Initialize UI state for this accent

            // Row height 18 here, compared with 16 in the theme editor row.
            accentSetting.addRow("Selected", "", false, 18, colorPreviewButton, selectedLabel);

            var deleteButton = new AnimatedButton.Builder()
                .label("Delete")
                .accentType(ThemeManager.getAccent("danger"))
                .onClick(() -> {
                    if(ThemeManager.getCurrentTheme().getName().equals("default")){
                        if(currentScreen instanceof SettingsScreen ss) createNewTheme(ss); else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
                        return;
                    }
                    // deleteAccent refuses "default" and the last remaining accent.
                    if (currentScreen instanceof SettingsScreen ss) deleteAccent(ss, accent.getName());
                })
                .build();

            accentSetting.addRow("Actions", false, 20, deleteButton);
            settings.add(accentSetting.build());
        }

        return settings;
    }

    /**
     * Shows a colour picker at the mouse position on the given screen; onColorConfirm receives the
     * chosen colour.
     */
    private void openColorPicker(Screen parent, int initialColor, Consumer<Integer> onColorConfirm) {
        ColorPickerWidget picker = new ColorPickerWidget(initialColor, onColorConfirm);
        picker.setPosition(parent.getMouseX(), parent.getMouseY()); // Position near the cursor
        // The picker becomes a child of that screen, which draws it and passes it input.
        parent.addDrawableChild(picker); // Add it to the current screen
        picker.show();
    }

    /**
     * Lets the user pick a .properties file, imports it and copies its contents into a newly
     * registered theme, which becomes current. When ThemePersistence.importTheme returns null,
     * nothing else happens.
     */
    private void importTheme(SettingsScreen screen) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Import Theme");
		fileChooser.setFileFilter(new FileNameExtensionFilter("Theme Files", "properties"));
		// A null parent gives an unowned dialog. Cancelling does nothing.
		if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			Theme importedTheme = ThemePersistence.importTheme(file.toPath());
			if (importedTheme != null) {
				String themeName = importedTheme.getName();
				// An imported theme called "default" is renamed so it cannot share a name with the
				// built-in theme.
				if("default".equals(themeName)){
					int suffix = 1;
					// Picks the smallest free suffix. Example: if "Default (1)" and "Default (2)"
					// are registered, the loop stops at 3 and the name is "Default (3)".
					while(ThemeManager.getTheme("Default (" + suffix + ")") != null){ suffix++; }
					themeName = "Default (" + suffix + ")";
				}
				// Colours, accents and the default accent name are copied into a fresh Theme,
				// because the imported name may have been replaced.
				Theme newTheme = new Theme(themeName);
				importedTheme.getColors().forEach(newTheme::setColor);
				importedTheme.getAccents().values().forEach(newTheme::addAccent);
				newTheme.setDefaultAccentName(importedTheme.getDefaultAccentName());
				// Registered before being made current, then saved. The tab is refreshed and the
				// dropdown re-filled with the new name selected.
				ThemeManager.registerTheme(newTheme);
				ThemeManager.setCurrentTheme(themeName);
				Config.configManager.setCurrentTheme(themeName);
				ThemeManager.saveConfiguration();
				new Notification("Theme Imported", themeName + " has been imported.", Notification.Type.SUCCESS);
				screen.refreshTab("Themes");
				themeSelection.setItems(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()), themeName);
			}
		}
	}

	/**
	 * Writes the given theme to a .properties file chosen in a save dialog.
	 */
	private void exportTheme(Theme theme) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Export Theme");
		// Suggests the theme's name plus ".properties" as the file name.
		fileChooser.setSelectedFile(new File(theme.getName() + ".properties"));
		fileChooser.setFileFilter(new FileNameExtensionFilter("Theme Files", "properties"));
		if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			// The success notification follows the call to ThemePersistence.exportTheme.
			ThemePersistence.exportTheme(theme, file.toPath());
			new Notification("Theme Exported", theme.getName() + " has been exported.", Notification.Type.SUCCESS);
		}
	}

	/**
	 * Opens a popup for naming a new theme that starts as a copy of the current one.
	 */
	private void createNewTheme(SettingsScreen screen) {
		// Suggested name is one past the registered count. Example: three themes give "New Theme
		// 4".
		TextInputWidget nameInput = new TextInputWidget.Builder()
			.text("New Theme " + (ThemeManager.getRegisteredThemes().size() + 1))
			.build();
		PopupWidget popup = new PopupWidget.Builder("Create New Theme")
			.size(250, 100)
			.addRow("Name", true, 20, nameInput)
			.build();
		// The confirm button is placed among the popup's title buttons rather than in a content
		// row.
		var okButton = new AnimatedButton.Builder()
			.size(12, 8)
			.onClick(() -> {
				String newName = nameInput.getText();
				// Empty names and names already registered are rejected with an error
				// notification, and the popup stays open so the name can be changed.
				if (!newName.isEmpty() && ThemeManager.getTheme(newName) == null) {
					Theme newTheme = new Theme(newName);
					Theme currentTheme = ThemeManager.getCurrentTheme();
					// Copies colours, accents and the default accent name, so editing the new
					// theme starts from the current look.
					currentTheme.getColors().forEach(newTheme::setColor);
					currentTheme.getAccents().values().forEach(newTheme::addAccent);
					newTheme.setDefaultAccentName(currentTheme.getDefaultAccentName());
					// Registered, then made current in the config and ThemeManager, then saved.
					// The tab and dropdown are refreshed before the popup closes.
					ThemeManager.registerTheme(newTheme);
					Config.configManager.setCurrentTheme(newName);
					ThemeManager.setCurrentTheme(newName);
					ThemeManager.saveConfiguration();
					screen.refreshTab("Themes");
					themeSelection.setItems(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()), newTheme.getName());
					popup.hide();
				} else {
					new Notification("Error", "Invalid or duplicate theme name.", Notification.Type.ERROR);
				}
			})
			.accentType(ThemeManager.getAccent("nice"))
			.animateElevation(false)
			.hint("Confirm")
			.build();
		popup.titleButtons.add(okButton);
		screen.addDrawableChild(popup);
		popup.show();
	}

	/**
	 * Removes a theme and falls back to "default".
	 */
	private void deleteTheme(SettingsScreen screen, String themeName) {
		// Refuses when only one theme is registered or when the target is "default".
		if (ThemeManager.getRegisteredThemes().size() > 1 && !"default".equals(themeName)) {
			ThemeManager.removeTheme(themeName);
			// The current theme is switched to "default" in both the config and ThemeManager after
			// removal.
			Config.configManager.setCurrentTheme("default");
			ThemeManager.setCurrentTheme("default");
			ThemeManager.saveConfiguration();
			screen.refreshTab("Themes");
			themeSelection.setItems(new ArrayList<>(ThemeManager.getRegisteredThemes().keySet()), "default");
		} else {
			new Notification("Error", "Cannot delete the last or default theme.", Notification.Type.ERROR);
		}
	}

	/**
	 * Opens a popup for naming a new accent in the current theme, initialised from the "default"
	 * accent's colours.
	 */
	private void createNewAccent(SettingsScreen screen) {
		// Suggested number comes from ThemeManager.getRegisteredAccents, while the duplicate check
		// below uses the current theme's accents.
		TextInputWidget nameInput = new TextInputWidget.Builder()
			.text("New Accent " + (ThemeManager.getRegisteredAccents().size() + 1))
			.build();
		PopupWidget popup = new PopupWidget.Builder("Create New Accent")
			.size(250, 100)
			.addRow("Name", true, 20, nameInput)
			.build();
		var okButton = new AnimatedButton.Builder()
			.size(12, 8)
			.onClick(() -> {
				String newName = nameInput.getText();
				var currentTheme = ThemeManager.getCurrentTheme();
				// Empty names and names already present in the current theme are rejected, and the
				// popup stays open.
				if (!newName.isEmpty() && currentTheme.getAccent(newName) == null) {
					var defaultAccent = ThemeManager.getAccent("default");
					// Built with the explicit-colour constructor, so the new accent has no base
					// colour; its editor therefore starts on accentColor and edits individual
					// fields.
					var newAccent = new Accent(newName,
						defaultAccent.getAccentHoverColor(), defaultAccent.getAccentColor(),
						defaultAccent.getAccentDarkHoverColor(), defaultAccent.getAccentDarkColor(),
						defaultAccent.getBottomHoverColor(), defaultAccent.getBottomColor(),
						defaultAccent.getOuterBorderColor());
					currentTheme.addAccent(newAccent);
					ThemeManager.saveConfiguration();
					// Rebuilds the Accents tab so a section for the new accent appears.
					screen.refreshTab("Accents");
					popup.hide();
				} else {
					new Notification("Error", "Invalid or duplicate accent name.", Notification.Type.ERROR);
				}
			})
			.accentType(ThemeManager.getAccent("nice"))
			.animateElevation(false)
			.hint("Confirm")
			.build();
		popup.titleButtons.add(okButton);
		screen.addDrawableChild(popup);
		popup.show();
	}

	/**
	 * Removes an accent from the current theme, keeping the theme's default accent name valid.
	 */
	private void deleteAccent(SettingsScreen screen, String accentName) {
		Theme theme = ThemeManager.getCurrentTheme();
		// "default" and the last remaining accent are kept, and an error notification is shown
		// instead.
		if ("default".equals(accentName) || theme.getAccents().size() <= 1) {
			new Notification("Error", "Cannot delete the default or last accent.", Notification.Type.ERROR);
			return;
		}
		// If the accent being removed is the theme's default, "default" is made the default first,
		// so the name never points to a removed accent.
		if (theme.getDefaultAccentName().equals(accentName)) {
			theme.setDefaultAccentName("default");
		}
		theme.removeAccent(accentName);
		ThemeManager.saveConfiguration();
		screen.refreshTab("Accents");
	}

	/**
	 * Builds a 16x16 swatch image filled with one ARGB colour, used as a button icon.
	 */
	private static BufferedImage createColorPreviewImage(int color) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// The alpha flag keeps the colour's transparency, so a translucent theme colour shows as a
		// translucent swatch.
		g.setColor(new Color(color, true));
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		return img;
	}

	// Adds a single color entry row to the given group
	private void addColorEntry(Setting.Builder group, ThemeColor key, Screen currentScreen) {
		// Same left-click picker and right-click reset behaviour as the grouped swatches in
		// getThemeSettings, for one key.
		SquareButtonWidget btn = new SquareButtonWidget.Builder().size(16, 16).build();
		btn.setIcon(createColorPreviewImage(ThemeManager.getCurrentTheme().getColor(key, 0)));
		btn.action = () -> {
			if (ThemeManager.getCurrentTheme().getName().equals("default")) {
				if (currentScreen instanceof SettingsScreen ss) createNewTheme(ss);
				else new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
				return;
			}
			openColorPicker(currentScreen, ThemeManager.getCurrentTheme().getColor(key, 0), newColor -> {
				ThemeManager.getCurrentTheme().setColor(key, newColor);
				ThemeManager.saveConfiguration();
				btn.setIcon(createColorPreviewImage(newColor));
			});
		};
		btn.rightClickAction = () -> {
			if (ThemeManager.getCurrentTheme().getName().equals("default")) {
				new Notification("Create Theme", "Create a new theme to customize.", Notification.Type.INFO);
				return;
			}
			Theme def = ThemeManager.getTheme("default");
			int dv = def != null ? def.getColor(key, 0) : 0;
			ThemeManager.getCurrentTheme().setColor(key, dv);
			ThemeManager.saveConfiguration();
			btn.setIcon(createColorPreviewImage(dv));
		};
		IconButton nameLabel = new IconButton.Builder()
			.label(key.name())
			.size(0, 16)
			.autoWidthOnTextChange(true)
			.active(false)
			.build();
		// Unlike the grouped rows, each key gets its own row, labelled with the key's name and 18
		// pixels high.
		group.addRow(key.name(), "", false, 18, btn, nameLabel);
	}

}
