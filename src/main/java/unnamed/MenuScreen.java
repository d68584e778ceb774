/*
 * Runs the game's opening sequence and main menu as one screen. The static phase field moves
 * through two timed splash images (0 and 1), a scrolling story scene with fading text (2) and the
 * icon menu (3). A background thread ticks every 150 ms: it advances the text fade, arrow sway and
 * title fade, then calls updateLogic. updateLogic loads the images the current phase needs and
 * repaints synchronously, and render then draws by phase and advances per-frame counters. onKey
 * moves the selection, skips the story, and on the first menu item replaces the story lines and
 * scene with the ones shown before the game starts.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

/**
 * 启动画面、剧情滚动与主菜单界面。
 */
public class MenuScreen extends Screen implements Runnable {
	public long startTime = 0; // 展示开始时间（两阶段切换使用）
	public Main app = null; // 主游戏引用

	public static boolean running = false; // 后台动画线程是否运行
	public static int menuDelay = 0;
	public static boolean busy = false;
	public static boolean active = false; // 是否激活菜单输入
	public static byte selected = 0; // 当前选中项索引
	public static byte phase = 0; // 展示阶段：0=第一张启动图,1=第二张启动图,2=剧情,3=菜单
	public static int slideX = 0; // 进入动画进度
	public static int frame = 0; // 动画帧计数
	/**
	 * Slot 1 is switched in render between 701 and 706 depending on whether a card ID is stored.
	 * Slot 3 is switched between 702 and 703 to mirror the sound setting.
	 */
	public static int[] menuIconIds = { 700, 701, 699, 702, 704, 705 }; // 菜单项图标：0开始游戏/1更换游戏卡/2软键设置/3音乐开关/4帮助/5退出
	public boolean imageLoaded = false; // 标题图像素是否已缓存

	// 标题图透明度渐变
	private int flashAlpha;
	/**
	 * Title alpha starts at 80 and, once frame reaches 20, grows by flashStep each tick, capped at
	 * 255: 80, 110 … 230, then 260 is clamped to 255 after six ticks.
	 */
	private int flashStep;

	// 选中箭头摆动
	public int shakeOffset = 0;
	/**
	 * The thread swings the offset between 0 and 5 in steps of shakeDir, which pushes the two
	 * selection arrows outward and back.
	 */
	public int shakeDir = 1;
	/**
	 * Holds the 140 by 52 ARGB pixels of the title image, read in updateLogic and re-alphaed in
	 * place before each draw.
	 */
	private int[] imagePixels; // 标题图像像素缓存
	// 剧情文本（多段落）
	public static String[] storyLines = { "传说世上有七把神器", "获得它就会得到无上的力量", "唯有坚定的意志和百折不挠的勇气",
			"经历千辛万苦", "才能成为它的主人" };

	// 循环剧情
	public static int storyIndex = 0; // 当前剧情段索引
	/**
	 * All three channels move together, so the text fades between black and white.
	 */
	public static int textR = 0, textG = 0, textB = 0; // 剧情文字颜色
	public int pauseFrames = 0; // 文字全亮后的停留帧数
	// 滚动背景
	public static int textX, textY;
	/**
	 * Added to each colour channel per tick, and its sign flips at each end of the fade; at 17 the
	 * fade takes 15 ticks up (17 x 15 = 255) and 15 ticks down.
	 */
	public static int textStep = 17;
	public static int scrollX = 240;
	public static int scrollY = 55;
	/**
	 * Movement of the scene sprite per render; the defaults slide it left 2 pixels per frame.
	 */
	public static int scrollDx = -2;
	public static int scrollDy = 0;
	// 动画场景
	public static int sceneId = 1035;
	public static int sceneKind = 0;
	/**
	 * Counted down once per render in phase 2, and the scene scrolls only while the value is still
	 * zero or more: 1000 frames for the default story and 25 for the story set from the menu.
	 */
	public static int sceneTimer = 1000;

	/**
	 * 绘制函数：根据阶段展示不同动画与菜单，显示剧情滚动与菜单图标。
	 */
	public void render(Graphics g) {
		ImageCache.applyFont(g);
		// Any exception while drawing is swallowed, so the fade overlay after the try is still
		// drawn.
		try {
			if (phase == 0) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 240, 320);
				ImageCache.drawSpriteAt(g, 900, -1, 20, 105, Graphics.TOP | Graphics.LEFT);
			} else if (phase == 1) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 320);
				ImageCache.drawSpriteAt(g, 901, -1, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
			} else if (phase == 2) {
				// The whole screen is cleared to black on the first story frame and whenever busy
				// is set.
				if (frame == 0 || busy) {
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, 240, 320);
				}
				// Music starts only on frame 0, so a story restarted with frame 0 restarts its
				// track; sceneKind picks the file.
				if (frame == 0) {
					if(sceneKind==0)
					{
						Main.gameCanvas.playInBackground("1.mid", "audio/midi");
					}else if(sceneKind==1){
						Main.gameCanvas.playInBackground("2.mid", "audio/midi");
					}else if(sceneKind==2){
						Main.gameCanvas.playInBackground("4.mid", "audio/midi");
					}
				}

				// The default story draws a black band between dark grey rules at y 19 and 111.
				// Other kinds draw only white rules at y 18 and 112 around the same 90-pixel band.
				if(sceneKind==0)
				{
					g.setColor(0, 0, 0);
					g.fillRect(0, 20, 240, 90);

					g.setColor(28, 28, 28);
					g.drawLine(0, 19, 240, 19);
					g.drawLine(0, 111, 240, 111);
				}else{
					g.setColor(255, 255, 255);
					g.drawLine(0, 18, 240, 18);
					g.drawLine(0, 112, 240, 112);
				}
				
				// 在上下两条线之间裁切绘制滚动场景
				g.setClip(0, 20, 240, 90);
				ImageCache.drawSpriteAt(g, sceneId, -1, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 240, 320);

				sceneTimer--;
				if(sceneTimer>=0)
				{
					scrollX += scrollDx;
					scrollY += scrollDy;
				}
				frame++;
				// Text appears from the tenth frame. Characters are laid out one by one from (6,
				// 136), wrap to a new 17-pixel row once x passes 223, and stop once y passes 299,
				// so an overlong line is cut off.
				if (frame >= 10) {
					g.setColor(textR, textG, textB);
					int textColor = (textR << 16) + (textG << 8) + textB;
					// The outline uses a third of each channel, so full white 255 gives 85 per
					// channel.
					int shadowColor = ((textR / 3) << 16) + ((textG / 3) << 8) + textB / 3;
					textX = 6;
					textY = 136;
					Font font = g.getFont();
					int i = 0;
					while ((textY <= 320 - 17 - 4) && (i < storyLines[storyIndex].length())) {
						char ch = storyLines[storyIndex].charAt(i);
						ImageCache.drawOutlinedString(g, ch + "", textX, textY, textColor, shadowColor, Graphics.LEFT | Graphics.TOP);
						textX += font.charWidth(ch);
						i++;
						if (textX > 240 - 17) {
							textY += 17;
							textX = 6;
						}
					}
				}
			} else if (phase == 3) {
				// 绘制第3阶段
				ImageCache.drawSpriteAt(g, 1028, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				g.setColor(255, 255, 255);
				g.setClip(0, 0, 240, 320);
				// The title is drawn from frame 20 and the icons from frame 40; frame stops rising
				// at 41, which keeps both thresholds met.
				if (frame >= 20) {
					// White pixels become fully transparent and the rest take flashAlpha; -1 can
					// never equal a masked 24-bit colour, so no pixel is forced opaque.
					makeTransparent(imagePixels, flashAlpha, 16777215, -1);
					g.drawRGB(imagePixels, 0, 140, 48, 50, 140, 52, true); // 绘制标题图
				}
				g.setClip(0, 0, 240, 320);
				g.setColor(255, 255, 255);
				if (frame <= 40) {
					frame++; // 增加帧数
				}
				// slideX advances 22 per frame and is clamped, reaching 240 after 11 frames (22 x
				// 11 = 242).
				if (slideX < 240) {
					slideX += 22;
					if (slideX > 240) {
						slideX = 240; // 不超过屏幕宽度
					}
				} else {
					g.setColor(0, 0, 0);
				}
				if (frame >= 40) {
					if (!imageLoaded) {
						imageLoaded = true;
					}
					int yPos = 136; // 图标的绘制位置
					// Icons are stacked every 24 pixels from y 136, so the six items sit at y 136
					// through 256.
					for (int idx = 0; idx < menuIconIds.length; idx++) {
						if (selected == idx) {
							int iconWidth = ImageCache.getWidth(menuIconIds[idx] + "");
							// The arrows sit 14 pixels left and 7 pixels right of the centred
							// icon, spread by shakeOffset; for a 60-pixel icon the left arrow is
							// at x 76 minus the shake and the right one at 157 plus it.
							ImageCache.drawSpriteAt(g, 209, 1, (240 - iconWidth) / 2 - 14 - shakeOffset, yPos + 2, Graphics.TOP | Graphics.LEFT);
							ImageCache.drawSpriteAt(g, 209, 2, (240 + iconWidth) / 2 + 7 + shakeOffset, yPos + 2, Graphics.TOP | Graphics.LEFT);
						}
						// Each pass rewrites slot 1, so when item 1 is drawn it shows 706 if no
						// card ID is stored and 701 otherwise.
						if (idx == 1 && Prefs.getString("cardID").equals("")) {
							menuIconIds[1] = 706;
						} else {
							menuIconIds[1] = 701;
						}
						ImageCache.drawSpriteAt(g, menuIconIds[idx], -2, 240 / 2, yPos, Graphics.TOP | Graphics.HCENTER);
						yPos += 24; // 垂直间距
					}
				}
			}
		} catch (Exception e) {
		}
		drawFade(g);
	}

	public MenuScreen(Main main) {
		if (main != null) {
			app = main;
		}
		// Sized to the 140 by 52 region that updateLogic reads and render draws.
		imagePixels = new int[140 * 52]; // 初始化像素数组
	}

	/**
	 * 按颜色设置像素透明度：与第一个颜色相同的全透明，与第二个颜色相同的不透明，其余使用给定透明度。
	 */
	public static void makeTransparent(int[] colors, int alphaLevel, int colorToReplace, int replacementColor) {
		int count = colors.length;
		int i = 0;
		for (; i < count; i++) {
			// Incoming alpha is discarded, so the same array can be re-processed with new levels;
			// with alphaLevel 0 or below, pixels that match neither colour end fully transparent.
			int alpha = 0; // 默认透明度
			int originalColor = colors[i] & 0xFFFFFF; // 获取当前颜色的RGB值

			if (colorToReplace == originalColor) {
				alpha = 0x00; // 完全透明
			} else if (replacementColor == originalColor) {
				alpha = 0xFF; // 完全不透明
			} else if (alphaLevel > 0) {
				alpha = alphaLevel; // 使用传入的透明度
			}
			colors[i] = (alpha << 24) | originalColor; // 更新像素值
		}
	}

	/**
	 * 逻辑更新：在不同阶段推进动画与输入等待，必要时启动后台动画线程。
	 */
	public void updateLogic() {
		// The sound icon is refreshed every tick so it follows the stored setting.
		if (Prefs.isSoundOn())
			menuIconIds[3] = 702;
		else
			menuIconIds[3] = 703;
		try {
			active = true;
			busy = true;
			// Each splash phase lasts 2500 ms from its first tick. The first call only records
			// startTime; a later call past the limit clears it for the next phase and releases the
			// image.
			if (phase == 0) {
				app.loadImage("900");
				repaintScreen();
				flushScreen();
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - startTime > 2500) {
					startTime = 0;
					phase += 1;
					app.releaseImage("900");
				}
			} else if (phase == 1) {
				app.loadImage("901");
				repaintScreen();
				flushScreen();
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - startTime > 2500) {
					startTime = 0;
					phase += 1;
					selected = 0;
					app.releaseImage("901");
				}
			} else if (phase == 2) {
				app.loadImage(sceneId + "");
				repaintScreen();
				flushScreen();
			} else if (phase == 3) {
				app.loadImage("903");
				app.loadImage("1028");
				app.loadImage("209");
				repaintScreen();
				flushScreen();
				// Title pixels are copied only while imageLoaded is false, and the fade then
				// restarts at alpha 80 with a step of 30.
				if (!imageLoaded) {
					imageLoaded = true;
					Image img = ImageCache.getCachedImage("903", -1);
					if (img != null) {
						img.getRGB(imagePixels, 0, 140, 0, 0, 140, 52); // 获取标题图的像素数据
					}
					flashAlpha = 80;
					flashStep = 30;
				}
			}
			// The static running flag keeps a single animation thread; clearing it makes the
			// thread leave its loop at the next check.
			if (!running) {
				running = true;
				new Thread(this).start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 确保动画线程运行并显示本界面；参数非负时带参数打开。
	 */
	public void showScene(int mode) {
		try {
			if (!running) {
				running = true;
				new Thread(this).start();
			}
		} catch (Exception e) {
		}
		// A non-negative mode opens the screen through openScreen with that mode; otherwise the
		// screen is set directly.
		if (mode >= 0) {
			ImageCache.openScreen(app, this, mode);
		} else {
			ImageCache.setScreen(app, this);
		}
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onKey(int keyCode) {
		// Keys are ignored during the splash images and until the menu icons appear at frame 40.
		if ((!active) || (phase < 2))
			return;
		if ((phase == 3) && (frame < 40))
			return;
		int action = canvas.getGameAction(keyCode);
		switch (action) {
			case Canvas.UP:
				// The selection wraps both ways: UP from 0 goes to 5, and DOWN from 5 goes to 0.
				selected--;
				if (selected < 0) {
					selected = (byte) (menuIconIds.length - 1);
				}
				repaintScreen();
				flushScreen();
				break;
			case Canvas.DOWN:
				selected++;
				if (selected > (menuIconIds.length - 1)) {
					selected = 0;
				}
				repaintScreen();
				flushScreen();
				break;
			case Canvas.FIRE:
				// FIRE during the default story skips to the menu. During the pre-game story it
				// releases images, stops the thread and starts the game at once.
				if ((phase == 2) && (sceneKind == 0)) {
					phase = 3; // 进入菜单阶段
					frame = 1; // 重置帧数
					ImageCache.openScreen(app, this, 2);
				} else if ((phase == 2) && (sceneKind == 1)) {
					Main.gameCanvas.stopPlayer();
					ImageCache.clearImages();
					running = false;
					imagePixels = null;
					Main.storyScreen = null;
					app.startGame();
					active = false;
				} else if (phase == 3) {
					if (selected == 0) {
						app.releaseImage("903");
						app.releaseImage("1028");
						app.releaseImage("209");
						Main.gameCanvas.stopPlayer();
						// Reuses phase 2 for the pre-game story: new lines, scene 1026 scrolling
						// up one pixel per frame for 25 frames, a fade from black with step 20
						// (full after 13 ticks, 260 clamped), and sceneKind 1 so that its end
						// starts the game.
						storyLines = new String[] { "很久很久以前，水神共工和火神祝融展开大战。", "巨大的破坏力撞毁了不周山上的擎天巨柱，天破了一个大洞。", "无数的妖魔通过这个洞闯入到人类世界，人类世界一片混乱。",
								"最后时刻，女娲娘娘用七彩石补上了洞口，并消灭了留在人类世界的妖魔，人类得救了。", "转眼过去了几千年，这天，在不周山脚下……" };
						scrollX = 0;
						scrollY = 0;
						scrollDx = 0;
						scrollDy = -1;
						sceneId = 1026;
						sceneKind = 1;
						frame = 0;
						storyIndex = 0;
						phase = 2;
						textStep = 20;
						textB = 0;
						textG = 0;
						textR = 0;
						sceneTimer = 25;
						app.loadImage(sceneId + "");
						ImageCache.openScreen(app, this, 2);

					} else if (selected == 1) {
						// Continuing works only when a card ID is stored; it loads the saved data
						// and opens the map view.
						if (!Prefs.getString("cardID").equals("")) {
							Main.gameCanvas.stopPlayer();
							ImageCache.clearImages();
							running = false;
							imagePixels = null;
							Main.storyScreen = null;
							app.loadGameData();
							active = false;
							ImageCache.openScreen(app, Main.mapView, 4);
						}
					} else if (selected == 2) {
						app.showHelp();
						// Opens the same help screen as item 4, but softKeyStep 0 switches
						// TextScreen into soft-key setup.
						TextScreen.softKeyStep = 0; // 开始设置软键位
						active = false;
					} else if (selected == 3) {
						Main.gameCanvas.stopPlayer();
						Prefs.setSoundOn(!Prefs.isSoundOn());
						menuIconIds[3] = Prefs.isSoundOn() ? 702 : 703;
						repaintScreen();
						flushScreen();
					} else if (selected == 4) {
						app.showHelp();
						active = false;
					} else if (selected == 5) {
						app.exitGame(); // 退出游戏
						active = false;
					}
				}
				break;
			default:
				break;
		}
	}

	public void run() {
		try {
			// The thread spins until canvas is set, because repainting and key mapping need it.
			while (canvas == null) {
				Thread.yield(); // 等待 Canvas 初始化
			}
			long lastRunTime = System.currentTimeMillis();
			while (running) {
				// Work runs at most once per 150 ms and not while the game canvas is paused;
				// between ticks the thread collects garbage and yields.
				if ((System.currentTimeMillis() - lastRunTime >= 150) && (!Main.gameCanvas.paused)) {
					lastRunTime = System.currentTimeMillis();
					if ((phase == 2) && (frame >= 10)) {
						// Each story line rises to white, holds for 20 ticks, then falls to black
						// before the next line. After the last line, sceneKind 0 opens the menu, 1
						// starts the game, and any other kind resets the slide and opens the menu.
						if (pauseFrames > 0) {
							pauseFrames--;
						} else {
							textR += textStep;
							textG += textStep;
							textB += textStep;
							if ((textStep > 0) && (textR >= 255)) {
								textR = 255;
								textG = 255;
								textB = 255;
								textStep *= -1; // 反转颜色步长
								pauseFrames = 20; // 设置停留帧数
							} else if ((textStep < 0) && (textR <= 0)) {
								textR = 0;
								textG = 0;
								textB = 0;
								textStep *= -1; // 反转颜色步长
								if (storyIndex < storyLines.length - 1) {
									storyIndex++;
								} else {
									repaintScreen();
									flushScreen();
									if (sceneKind == 0) {
										phase = 3; // 进入菜单阶段
										frame = 1; // 重置帧数
										ImageCache.openScreen(app, this, 2);
									} else if (sceneKind == 1) {
										Main.gameCanvas.stopPlayer();
										ImageCache.clearImages();
										running = false;
										imagePixels = null;
										Main.storyScreen = null;
										app.startGame();
										active = false;
									} else {
										slideX = 0;
										phase = 3; // 进入菜单阶段
										frame = 1; // 重置帧数
										ImageCache.openScreen(app, this, 2);
									}
								}
							}
						}
					} else if (phase == 3) {
						shakeOffset += shakeDir;
						if (shakeOffset < 0) {
							shakeDir = 1; // 方向变为向右
							shakeOffset = 0; // 重置偏移量
						} else if (shakeOffset > 5) {
							shakeDir = -1; // 方向变为向左
							shakeOffset = 5; // 重置偏移量
						}
						if (frame >= 20) {
							flashAlpha += flashStep;
							if (flashAlpha >= 255) {
								flashAlpha = 255;
							}
						}
					}
					// If canvas is gone the thread stops; otherwise updateLogic loads images and
					// repaints for the current phase.
					if (canvas == null) {
						running = false; // 停止线程
					} else {
						updateLogic();
					}
					repaintScreen();
					flushScreen();
				} else {
					collectGarbage();
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
	}

	public void repaintScreen() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	/**
	 * Paired with repaintScreen so that a requested repaint is serviced before the caller
	 * continues.
	 */
	public void flushScreen() {
		if (canvas != null) {
			canvas.serviceRepaints();
		}
	}
}
