/*
 * Shows long text one page at a time and doubles as the soft-key setup screen. render lays out
 * characters from offset, honours the "/n" and "/c" markers, and records where the next page
 * begins in resumeOffset when the page fills. nextPage and prevPage move offset forward and back
 * through offsetStack. onKey either pages through the text, finishing at its end, or, while
 * softKeyStep is not -1, stores two pressed key codes and returns to the menu screen; run keeps
 * repainting until finished is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * 文本分页展示界面，兼作软键位设置界面。
 */
public class TextScreen extends Screen implements Runnable {
	public static String text; // 待展示的完整文本
	public static boolean autoFlip = false; // 为真时可向上翻页，结束后返回菜单
	public static boolean needRedraw = false; // 是否需要重新绘制
	public static int pendingKey = -1;
	public static boolean finished = false; // 文本展示是否结束
	public static boolean atEnd = false; // 当前页是否到末尾
	public static boolean pageFull = false; // 当前页是否已排满
	public static int pageIndex; // 页索引（用于栈式回退）
	public static int offset; // 当前页起始偏移
	public static int resumeOffset; // 下一页起始偏移
	/**
	 * Start offsets of earlier pages, indexed by pageIndex.
	 */
	public static int[] offsetStack; // 页起点栈
	public static int cursorX; // 绘制光标X
	public static int cursorY; // 绘制光标Y
	public static int heldKey = -1;
	public static int lastKeyCode = -1;
	public static int scrollDelay = 120;
	public static long lastFlipTime = 0L;
	public static long lastTick = 0;

	public static Main app;

	// 当前未参与逻辑的计数器
	public static int frameCount = 0;
	public static int stepCount = 0;
	public static int lineCount = 0;
	public static int softKeyStep = -1; // 软键位设置步骤：-1不设置，0左软键，1右软键，2完成

	/**
	 * 绘制文本页（附带“继续”提示闪烁）或软键位设置提示。
	 */
	public void render(Graphics g) {
		ImageCache.applyFont(g);
		int lineGap = 3;
		// Once finished is set, nothing is drawn, not even the background.
		if (finished) {
			return;
		}
		Font font = g.getFont();
		ImageCache.drawSpriteAt(g, 1028, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// 软键位设置模式
		if (softKeyStep != -1) {
			ImageCache.drawSpriteAt(g, 699, -2, 25, 40, Graphics.TOP | Graphics.LEFT); 
			
			if (softKeyStep == 0) {
				// 第一步：设置左软键
				g.setColor(255, 255, 128);
				ImageCache.drawOutlinedString(g, "左软键", 10, 106, 0xFFFF80, 0, Graphics.LEFT | Graphics.TOP);
				// Prompts blink, showing in the latter half of each second. They start four
				// character widths right of x 10, which leaves a one-character gap after the
				// three-character label.
				if (System.currentTimeMillis() % 1000 > 500) {
					g.setColor(255, 255, 255);
					ImageCache.drawOutlinedString(g, "请按左软键", 10 + font.charWidth('左') * 4, 106, 0xFFFFFF, 0, Graphics.LEFT | Graphics.TOP);
				}
			} else if (softKeyStep == 1) {
				// 第二步：设置右软键
				g.setColor(255, 255, 128);
				ImageCache.drawOutlinedString(g, "左软键", 10, 106, 0xFFFF80, 0, Graphics.LEFT | Graphics.TOP);
				g.setColor(255, 255, 255);
				ImageCache.drawOutlinedString(g, "OK", 10 + font.charWidth('左') * 4, 106, 0xFFFFFF, 0, Graphics.LEFT | Graphics.TOP);
				
				g.setColor(255, 255, 128);
				ImageCache.drawOutlinedString(g, "右软键", 10, 123, 0xFFFF80, 0, Graphics.LEFT | Graphics.TOP);
				if (System.currentTimeMillis() % 1000 > 500) {
					g.setColor(255, 255, 255);
					ImageCache.drawOutlinedString(g, "请按右软键", 10 + font.charWidth('左') * 4, 123, 0xFFFFFF, 0, Graphics.LEFT | Graphics.TOP);
				}
			} else if (softKeyStep == 2) {
				// 第三步：完成提示
				g.setColor(255, 255, 128);
				ImageCache.drawOutlinedString(g, "左软键", 10, 106, 0xFFFF80, 0, Graphics.LEFT | Graphics.TOP);
				g.setColor(255, 255, 255);
				ImageCache.drawOutlinedString(g, "OK", 10 + font.charWidth('左') * 4, 106, 0xFFFFFF, 0, Graphics.LEFT | Graphics.TOP);
				
				g.setColor(255, 255, 128);
				ImageCache.drawOutlinedString(g, "右软键", 10, 123, 0xFFFF80, 0, Graphics.LEFT | Graphics.TOP);
				g.setColor(255, 255, 255);
				ImageCache.drawOutlinedString(g, "OK", 10 + font.charWidth('左') * 4, 123, 0xFFFFFF, 0, Graphics.LEFT | Graphics.TOP);
				
				g.setColor(255, 255, 128);
				ImageCache.drawOutlinedString(g, "设置成功", 10, 140, 0xFFFF80, 0, Graphics.LEFT | Graphics.TOP);
				
				if (System.currentTimeMillis() % 1000 > 500) {
					g.setColor(255, 255, 255);
					ImageCache.drawOutlinedString(g, "按任意键返回", 120, 174, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
				}
			}
			drawFade(g);
			return;
		}

		g.setColor(176, 216, 255);
		cursorX = 4;
		cursorY = 4;
		// Each row is 20 pixels high (17 plus lineGap) starting at y 4, and the page stops when a
		// row top passes 299, which gives 15 rows at y 4 through 284.
		int i = offset;
		// "/n" 换行并恢复默认颜色，"/c" 切换为红色
		while ((cursorY <= 320 - 17 - 4) && (i < text.length())) {
			char ch = text.charAt(i);
			// "/n" starts a new row only if the current row already has text, and it restores the
			// default blue. A slash that is the last character or is followed by another letter is
			// drawn as is.
			if ((ch == '/') && (i != text.length() - 1) && (text.charAt(i + 1) == 'n')) {
				if (cursorX != 4) {
					cursorY += 17 + lineGap;
					cursorX = 4;
				}
				g.setColor(176, 216, 255);
				i += 2;
			} else if ((ch == '/') && (i != text.length() - 1) && (text.charAt(i + 1) == 'c')) {
				g.setColor(255, 0, 0);
				i += 2;
			} else {
				ImageCache.drawOutlinedString(g, ch + "", cursorX, cursorY, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
				cursorX += font.charWidth(ch);
				i++;
			}
			if (cursorX > 240 - 17) {
				cursorY += 17 + lineGap;
				cursorX = 4;
			}
		}
		
		// atEnd means every character was consumed; otherwise a page that ran out of rows saves
		// the first undrawn character in resumeOffset. Neither flag is cleared here.
		if (i >= text.length()) {
			atEnd = true;
		} else if (cursorY > 320 - 17 - 4) {
			resumeOffset = i;
			pageFull = true;
		}
		
		// The continue arrow blinks only when more text follows or the end has been reached.
		if ((System.currentTimeMillis() % 1000 > 500) && ((atEnd) || (pageFull))) {
			g.setColor(0, 0, 0);
			ImageCache.drawSpriteAt(g, 1017, 1, 240 / 2 - 7, 320 - 8, Graphics.TOP | Graphics.LEFT);
		}
		drawFade(g);
	}

	public TextScreen(Main main) {
		// 构造：绑定主游戏引用
		app = main;
	}

	public void setText(String text) {
		// 设置完整文本内容并重置翻页状态
		TextScreen.text = text;
		offset = 0;
		pageIndex = 0;
		lastFlipTime = 0L;
		finished = false;
		// One slot per character plus one, so the stack has room as long as each page moves the
		// offset forward.
		offsetStack = new int[text.length() + 1];
	}

	/**
	 * Pushes the current start before jumping to resumeOffset, so that prevPage can return.
	 */
	public void nextPage() {
		// 翻到下一页（记录当前页起点，跳转到 resumeOffset）
		offsetStack[pageIndex] = offset;
		pageIndex += 1;
		offset = resumeOffset;
		pageFull = false;
		needRedraw = true;
	}

	/**
	 * Going back from the first page stays on it, and atEnd is cleared so the next DOWN or FIRE
	 * does not finish the text.
	 */
	public void prevPage() {
		// 返回上一页（根据栈恢复起点）
		pageIndex -= 1;
		if (pageIndex < 0) {
			pageIndex = 0;
		}
		offset = offsetStack[pageIndex];
		pageFull = false;
		needRedraw = true;
		atEnd = false;
	}

	public void onKey(int keyCode) {
		// 软键位设置逻辑
		if (softKeyStep != -1) {
			// 记录按键码的绝对值
			int val = Math.abs(keyCode); 
			// Negative key codes are stored as positive; each value goes to Prefs and to Main for
			// immediate use.
			if (softKeyStep == 0) {
				Prefs.saveInt("KEY_SOFT1", val);
				Main.softKey1Code = val;
				softKeyStep = 1;
			} else if (softKeyStep == 1) {
				Prefs.saveInt("KEY_SOFT2", val);
				Main.softKey2Code = val;
				softKeyStep = 2; // 进入完成提示状态
			} else {
				// 在完成状态按任意键退出
				softKeyStep = -1;
				finished = true;
				Main.helpScreen = null;
				Main.storyScreen.showScene(2); // Back to menu
			}
		} else {
			// 翻页逻辑
			int action = canvas.getGameAction(keyCode);
			// UP goes back only when autoFlip is set. DOWN or FIRE at the end closes the text, and
			// only autoFlip texts return to the menu; otherwise they advance only when the current
			// page is full.
			switch (action) {
				case Canvas.UP:
					if (autoFlip) {
						prevPage();
					}
					break;
				case Canvas.DOWN:
				case Canvas.FIRE:
					if (atEnd) {
						finished = true;
						atEnd = false;
						if (autoFlip) {
							Main.helpScreen = null;
							Main.storyScreen.showScene(2);
						}
						autoFlip = false;
						return;
					}
					if (!finished) {
						scrollDelay = 120;
						if (pageFull) {
							nextPage();
							scrollDelay = 120;
						}
					}
					break;
				default:
					break;
			}
		}
		repaintScreen();
		flushScreen();
	}

	public void onKeyReleased(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		switch (action) {
			case Canvas.DOWN:
			case Canvas.FIRE:
				scrollDelay = 100;
				break;
			default:
				break;
		}
	}

	/**
	 * Redraws continuously, which also keeps the blinking prompts moving, until finished is set.
	 */
	public void run() {
		// 持续重绘直到文本展示结束
		while (!finished) {
			needRedraw = false;
			repaintScreen();
			flushScreen();
		}
	}

	public void repaintScreen() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public void flushScreen() {
		if (canvas != null) {
			canvas.serviceRepaints();
		}
	}
}
