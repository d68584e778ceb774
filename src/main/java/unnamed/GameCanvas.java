/*
 * Draws the current Screen into a 240x320 off-screen image on each paint, then lays a curtain
 * transition over it and, while paused or asking about a purchase, one overlay: the purchase
 * dialog, a confirm dialog, the save question or the pause/shop menu. Keys go to the first open
 * overlay in that same order, and reach the Screen only when none is open; key releases reach it
 * only when neither paused nor in a purchase. The public flags are how other classes open these
 * dialogs. When an overlay is shown or has just closed, the Screen is asked to redraw in full so
 * no overlay pixels remain. Music is tracked as a theme number plus at most one looping Player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import main.Main;

/**
 * 显示各界面的画布：转交按键，播放转场、音乐，并绘制暂停菜单、商店与各对话框。
 */
public class GameCanvas extends Canvas {
	public static boolean fullRedraw = false; // 为真时下一帧整屏重绘
	/**
	 * Consumed by the next paint that has a scene, which clears it and sets showCheatMenu, so the
	 * switch to the shop happens on the paint thread.
	 */
	public static boolean cheatMenuOpen = false; // 请求打开道具商店
	public static boolean showCheatMenu = false; // 道具商店是否显示

	/**
	 * The curtain is drawn for frameCounter 0 through 8, narrowing by 120/8 = 15 pixels per side
	 * each frame.
	 */
	public static final int TRANSITION_FRAMES = 8;
	/**
	 * Indexed by messageIndex; checkActivation copies the chosen question into purchaseText for
	 * drawOverlay.
	 */
	public static final String[] PURCHASES = { "存储点已用完，是否购买3次存储机会？", "是否开通新的区域，继续冒险？", "是否购买复活，立即满血再战？",
			"是否购买最强牌，五张牌全部变为最强？", "是否购买行动力加倍，移动点数翻倍5次？", "是否购买五次安全移动，移动后不遇敌？", "是否购买自动恢复3次，战斗胜利后全员恢复？",
			"是否使用超强攻击小鬼推磨？" };
	/**
	 * Choosing entry i calls main.enterScreenMode(3 + i), so the order fixes the mode each entry
	 * opens: 最强牌 gives 3 and 自动恢复 gives 6.
	 */
	public static final String[] SHOP = { "最强牌", "行动力加倍", "安全移动", "自动恢复" };

	public Main main;
	public Screen gameScene;
	/**
	 * While true, or while purchaseDialog is true, an overlay is drawn and keys never reach the
	 * scene.
	 */
	public boolean paused = false;
	public boolean needsRedraw = false;
	public boolean showLoading = false;
	public int loadingFrame = 0; // 载入画面的动画帧
	public int transitionType = -1; // 转场类型，-1为无转场
	public int frameCounter = 0;
	public int transitionProgress = 0;

	public int menuIndex = 0; // 暂停菜单、商店的光标
	public boolean purchaseDialog = false;
	public int messageIndex = -1; // 购买项目
	public boolean messageWaiting = false;
	public String messageDuration = ""; // 等待中与结果的提示
	public String purchaseText = "";
	public int showLobby = 0; // 购买对话框已显示的帧数
	public boolean showMessage = false; // 保存确认
	public String expr = "";
	public int selectedOption = 0;
	public boolean dialogVisible = false; // 确认对话框
	public String dialogText = "";
	public String[] confirmLabels = { "", "" };
	public int dialogButton = 0;
	public int confirmAction = -1;

	private Image buffer;
	/**
	 * Whether the last paint drew an overlay, so that one more full scene redraw after it closes
	 * paints over the leftover overlay pixels.
	 */
	private boolean overlayDrawn = false;
	private Player player;
	/**
	 * Resource name of the file the current player loops; playInBackground uses it to avoid
	 * restarting the same music.
	 */
	private String playing;
	private int theme = -1;

	public GameCanvas(Main main) {
		this.main = main;
		setFullScreenMode(true);
		// All drawing coordinates in this class assume this fixed 240x320 buffer, whatever the
		// real screen size is.
		buffer = Image.createImage(240, 320);
	}

	/** 准备 messageIndex 对应的购买对话框；没有购买请求时什么也不做。 */
	public void checkActivation() {
		if (purchaseDialog && messageIndex >= 0 && messageIndex < PURCHASES.length) {
			purchaseText = PURCHASES[messageIndex];
		}
	}

	protected void paint(Graphics screen) {
		// Every frame is composed in the buffer and copied to the screen in a single drawImage at
		// the end.
		Graphics g = buffer.getGraphics();
		ImageCache.applyFont(g);
		if (showLoading || gameScene == null) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			// The dot count is loadingFrame/4 mod 4, so it changes every 4 paints: frame 13 gives
			// 3 dots and frame 16 gives none.
			ImageCache.drawOutlinedString(g, "载入中" + "...".substring(0, loadingFrame++ / 4 % 4), 90, 150, 0xFFFFFF, 0x202064,
					Graphics.LEFT | Graphics.TOP);
		} else {
			if (cheatMenuOpen) {
				cheatMenuOpen = false;
				showCheatMenu = true;
			}
			boolean overlay = paused || purchaseDialog;
			// The curtain and overlays are drawn over the scene's output in the same buffer, so in
			// these cases the scene is told through its own flag to redraw everything.
			if (needsRedraw || fullRedraw || transitionType >= 0 || overlay || overlayDrawn) {
				needsRedraw = false;
				fullRedraw = false;
				if (gameScene instanceof MapCanvas) {
					MapCanvas.repaintNeeded = true;
				} else if (gameScene instanceof BattleScreen) {
					((BattleScreen) gameScene).needsRedraw = true;
				}
			}
			gameScene.render(g);
			// render can leave a clip set; resetting it keeps the curtain and overlay from being
			// cut off.
			g.setClip(0, 0, 240, 320);
			if (transitionType >= 0) {
				// 黑幕从中间向两边拉开
				transitionProgress = 120 - 120 * frameCounter / TRANSITION_FRAMES;
				// Example: at frameCounter 4 the width is 120 - 60 = 60, so black bars cover x
				// 0..60 and 180..240.
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, transitionProgress, 320);
				g.fillRect(240 - transitionProgress, 0, transitionProgress, 320);
				// After frame 8, whose bars have width 0, the transition ends and one more full
				// redraw is requested.
				if (++frameCounter > TRANSITION_FRAMES) {
					transitionType = -1;
					needsRedraw = true;
				}
			}
			if (overlay) {
				drawOverlay(g);
			}
			overlayDrawn = overlay;
		}
		screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawOverlay(Graphics g) {
		if (purchaseDialog) {
			// 对话框从中间展开，展开完之前继续重绘
			int h = Math.min(showLobby++ * 20, 140);
			// h grows by 20 per paint (0, 20, … 140), reaching full height at showLobby 7; the
			// panel stays centred on y = 160.
			Main.drawPanel(g, 20, 160 - h / 2, 200, h);
			if (h < 140) {
				// Another paint is requested while the panel is still growing, because nothing
				// else may trigger one.
				repaint();
			} else if (messageWaiting) {
				// While waiting for the purchase result, the status text replaces the question and
				// the choices.
				drawText(g, messageDuration, 160 - 8);
			} else {
				drawText(g, purchaseText, 110);
				// No cursor is drawn: the answer comes from the soft keys or FIRE, not from a
				// highlighted button.
				drawChoice(g, "是", "否", 0, 205, false);
			}
		} else if (dialogVisible) {
			drawBox(g, dialogText, confirmLabels[0], confirmLabels[1], dialogButton);
		} else if (showMessage) {
			drawBox(g, expr, "是", "否", selectedOption);
		} else {
			String[] items = menuItems();
			// The panel is 20 pixels per item plus 20 of margin; row i sits at y = 100 + 20i.
			Main.drawPanel(g, 60, 90, 120, items.length * 20 + 20);
			for (int i = 0; i < items.length; i++) {
				if (i == menuIndex) {
					g.setColor(255, 128, 64);
					g.fillRect(66, 100 + i * 20, 108, 18);
				}
				ImageCache.drawOutlinedString(g, items[i], 120, 101 + i * 20, 0xFFFFFF, 0x202064, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	private void drawBox(Graphics g, String text, String yes, String no, int selected) {
		Main.drawPanel(g, 20, 110, 200, 100);
		drawText(g, text, 122);
		drawChoice(g, yes, no, selected, 170, true);
	}

	private void drawChoice(Graphics g, String yes, String no, int selected, int y, boolean cursor) {
		for (int i = 0; i < 2; i++) {
			// The two buttons are centred at x 70 and 170, each with a 60-pixel highlight.
			int x = 70 + i * 100;
			if (cursor && i == selected) {
				g.setColor(255, 128, 64);
				g.fillRect(x - 30, y - 2, 60, 20);
			}
			ImageCache.drawOutlinedString(g, i == 0 ? yes : no, x, y, 0xFFFFFF, 0x202064, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** 在 30..210 之间自动换行绘制文本。 */
	private void drawText(Graphics g, String text, int y) {
		// Width is measured one character at a time, so text without spaces, such as Chinese,
		// still wraps. A character whose right edge would pass x 210 starts a new line, and the
		// number of lines is not limited.
		Font font = g.getFont();
		int x = 30;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (x + font.charWidth(ch) > 210) {
				x = 30;
				y += font.getHeight() + 2;
			}
			ImageCache.drawOutlinedString(g, "" + ch, x, y, 0xFFFFFF, 0x202064, Graphics.LEFT | Graphics.TOP);
			x += font.charWidth(ch);
		}
	}

	/** 暂停菜单的项目：只有地图上可以保存。 */
	private String[] menuItems() {
		// A new array is returned each call: 3 items on the map and 2 elsewhere, so menuIndex is
		// reset to 0 whenever the list can change.
		if (showCheatMenu) {
			return SHOP;
		}
		if (gameScene instanceof MapCanvas) {
			return new String[] { "继续游戏", "保存游戏", "道具商店" };
		}
		return new String[] { "继续游戏", "道具商店" };
	}

	protected void keyPressed(int keyCode) {
		// keyCode is compared as an absolute value, so a soft key reported as negative still
		// matches the soft-key codes.
		int key = Math.abs(keyCode);
		boolean yes = key == Main.softKey1Code;
		boolean no = key == Main.softKey2Code;
		// Soft keys skip getGameAction, so a soft key can never also count as FIRE or a direction.
		int action = yes || no ? 0 : getGameAction(keyCode);
		if (purchaseDialog) {
			// 问题画出之前不接受回答；商店的回答结束暂停，光标回到第一项
			if (!messageWaiting && showLobby * 20 > 140 && (yes || no || action == FIRE)) {
				// showLobby * 20 > 140 needs showLobby >= 8, which is only reached after a paint
				// at showLobby 7 has drawn the full panel and question. Yes or FIRE passes true to
				// handlePendingAction; the right soft key passes false.
				if (showCheatMenu) {
					menuIndex = 0;
				}
				main.handlePendingAction(!no);
			}
		} else if (dialogVisible) {
			if (action == LEFT || action == RIGHT) {
				dialogButton = 1 - dialogButton;
			} else if (action == FIRE) {
				// 先改变战斗状态，再结束暂停，以免战斗线程再次打开对话框
				if (confirmAction == 2) {
					// Only confirmAction 2 has an effect: button 0 retries the battle and button 1
					// sets Main.failedSend. Every other action only closes the dialog.
					if (dialogButton == 0) {
						Main.battleScene.retryBattle();
					} else {
						Main.failedSend = true;
					}
				}
				dialogVisible = false;
				paused = false;
				needsRedraw = true;
			}
		} else if (showMessage) {
			if (action == LEFT || action == RIGHT) {
				selectedOption = 1 - selectedOption;
			} else if (action == FIRE || no) {
				// FIRE on 否 or the right soft key closes the question and leaves the pause menu
				// open; only FIRE on 是 saves and resumes.
				showMessage = false;
				if (action == FIRE && selectedOption == 0) {
					main.saveMapData();
					// The save counter is decremented between writing the map data and
					// saveProgress.
					Main.remainingSaves--;
					main.saveProgress();
					resume();
				}
			}
		} else if (paused) {
			String[] items = menuItems();
			if (action == UP) {
				// Adding items.length - 1 instead of subtracting 1 keeps the modulo non-negative:
				// with 3 items, UP from 0 gives 2.
				menuIndex = (menuIndex + items.length - 1) % items.length;
			} else if (action == DOWN) {
				menuIndex = (menuIndex + 1) % items.length;
			} else if (no) {
				// The right soft key resumes from any page, the shop included, because resume also
				// clears showCheatMenu.
				resume();
			} else if (action == FIRE && showCheatMenu) {
				main.enterScreenMode(3 + menuIndex);
			} else if (action == FIRE && items[menuIndex].equals("继续游戏")) {
				resume();
			} else if (action == FIRE && items[menuIndex].equals("道具商店")) {
				showCheatMenu = true;
				menuIndex = 0;
			} else if (action == FIRE && Main.remainingSaves > 0) {
				expr = "确定保存吗？(剩余" + Main.remainingSaves + "次)";
				showMessage = true;
				selectedOption = 0;
			} else if (action == FIRE) {
				main.enterScreenMode(0);
			}
		} else if (gameScene != null) {
			gameScene.onKey(keyCode);
		}
		// A repaint follows every key, so overlay changes appear at once.
		repaint();
	}

	private void resume() {
		showCheatMenu = false;
		paused = false;
		menuIndex = 0;
		needsRedraw = true;
	}

	protected void keyReleased(int keyCode) {
		if (!paused && !purchaseDialog && gameScene != null) {
			gameScene.onKeyReleased(keyCode);
		}
	}

	/** 记下当前的乐曲（0标题、1战斗、2和3地图），换曲时停止正在播放的音乐。 */
	public void playMusic(int n) {
		// Only stops the old music; nothing starts playing until playInBackground is called.
		if (n != theme) {
			stopPlayer();
		}
		theme = n;
	}

	/** 音乐开启时循环播放资源 /file；没有声音设备时静默继续。 */
	public void playInBackground(String file, String type) {
		// An unset sound preference reads as -1, so sound counts as on by default. A file that is
		// already playing is not restarted.
		if (!Prefs.isSoundOn() || (player != null && file.equals(playing))) {
			return;
		}
		stopPlayer();
		try {
			InputStream in = getClass().getResourceAsStream("/" + file);
			player = Manager.createPlayer(in, type);
			// A loop count of -1 makes the Player repeat without end.
			player.setLoopCount(-1);
			player.start();
			playing = file;
		} catch (Throwable e) {
			// Throwable also covers missing media support. Clearing the player here lets a later
			// call try again.
			stopPlayer();
		}
	}

	public void stopPlayer() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
		}
		// Both fields are cleared even when nothing was playing, so this can be called at any
		// time.
		player = null;
		playing = null;
	}
}
