/*
 * Runs a side-scrolling action game on a 240 by 320 MIDP canvas. A background thread calls
 * update() and repaint() about every 70 ms. Both synchronized methods branch on the integer state,
 * which selects the splash, menus, dialogs or play. Key events only set flags in keyState;
 * update() reads them, and the menus and dialogs clear every flag after one frame, while play
 * keeps flags set as long as keys are held. During play, levelPhase steps through intro, action,
 * level clear and ending, and tick serves as the frame timer for each. Progress is a two-byte
 * record in the HXSG record store, written after a cleared level and read at startup or on
 * continue.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// ============================================================================
// 核心游戏屏幕
// ============================================================================

public final class GameScreen extends Canvas implements Runnable {

	//-------------------- 全局状态 --------------------
	private int state = 0;
	/**
	 * Page to go back to from settings, help or about: 1 returns to the main menu (state 1), and
	 * any other value returns to the in-game menu (state 2).
	 */
	private int returnPage = 0;
	/**
	 * Sub-state of play (state 5): 0 shows the level intro and builds the level, 10 is active
	 * play, 20 is the level-clear pause and 30 is the ending after the third level.
	 */
	private int levelPhase = 0;

	/**
	 * Both sizes are fixed to 240 by 320 in the constructor instead of being read from the canvas,
	 * and every layout position and scroll limit is computed from them.
	 */
	public static int screenWidth;
	public static int screenHeight;

	private String[] aboutInfo = {
		"服务提供商：", "示例发行商",
		"客服电话：", "000-00000000",
		"客服邮箱：", "service@publisher.example",
		"", "", "", "", "", "", "", ""
	};

	/**
	 * While this is set, the run loop stops updating and only calls notifyDestroyed. hideNotify
	 * sets it in states 7 and 16, and showNotify clears it.
	 */
	private boolean exitRequested = false;

	private long frameStart;
	private long frameEnd;
	/**
	 * Target frame length in milliseconds. run() sleeps for whatever part of it update and repaint
	 * did not use, so a 30 ms pass sleeps 40 ms, and a slower pass does not sleep at all.
	 */
	private int frameDelay = 70;
	/**
	 * Shared frame counter. It is reset on many state changes and reused as the timer of whichever
	 * state is current: splash length, intro length, blink phase and enemy pacing.
	 */
	public static int tick = 0;
	/**
	 * Held-key flags filled by keyPressed and keyReleased: 0 any key, 1 up, 2 down, 3 left, 4
	 * right, 5 fire or select, 6 and 7 the two soft-key groups whose meaning depends on the state,
	 * 8 throw, 9 special.
	 */
	private boolean[] keyState = new boolean[10];

	//-------------------- 菜单选项 --------------------
	private int menuIndex = 0;
	/**
	 * The index order must match the branches in state 2 of update: resume, settings, help, back
	 * to main menu.
	 */
	private String[] gameMenuItems = {"继续游戏", "游戏设置", "游戏帮助", "回主菜单"};
	/**
	 * Shown six lines per page in state 4. The page count is length / helpPageSize by integer
	 * division, so 20 lines give 3 pages, which cover entries 0 to 17.
	 */
	private String[] helpText = {
		"[游戏简介]", "这是一款动作冒险的", "过关游戏。",
		"[操作说明]", "左软键：确定/系统菜单", "右软键：返回/游戏暂停",
		"左右方向键控制左右", "移动，上键跳跃，", "1键左斜跳，",
		"3键右斜跳，", "斜跳键按下时间越长", "跳得越远，", "5键挥刀",
		"0键投掷飞镖", "#键释放绝招，条件是", "蓝色续力值已满。",
		"", "", "", ""
	};
	private int helpPage = 0;
	private int helpPageSize = 6;

	/**
	 * Whether background music should play. stopMusic closes the player, so each time music
	 * resumes the player is rebuilt from the resource.
	 */
	public static boolean musicOn = false;

	private Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	//-------------------- 图片资源 --------------------
	private Image logoImage;
	private Image playerImage;
	private Image spriteSheet;
	private Image weaponImage;
	private Image headImage;
	/**
	 * Digit strip read by drawDigits: each digit cell is 3 px wide and 5 px tall, and digit d
	 * starts at x = 3 * d.
	 */
	private Image numberImage;
	private Image bloodImage;
	private Image bloodBarIcon;
	/**
	 * Strip of 20-pixel-wide frames, used for the hazard item's burst and for the death of
	 * monsters that are not boxes.
	 */
	private Image dieImage;
	/**
	 * Vertical strip of 13-pixel-high rows, one per main-menu entry; the main menu shows only the
	 * row for menuIndex.
	 */
	private Image menuImage;
	/**
	 * Current level, 1 to 3 during play. It becomes 4 after the third level is cleared, which
	 * starts the ending, and it is saved as the first byte of the save record.
	 */
	public static byte levelNumber;

	//-------------------- 游戏对象 --------------------
	private Player2 player;
	private Level stage;
	/**
	 * The player's single thrown weapon. Projectiles treat active as idle: one is launched only
	 * while active is set, and moved, hit-tested and painted only while it is clear. activate() is
	 * the call that retires one after it leaves the screen or hits.
	 */
	private Projectile bullet;
	/**
	 * Pool of 40 projectiles that the special move fires all at once, one per direction entry in
	 * the trig tables.
	 */
	private Projectile[] shots = new Projectile[40];
	/**
	 * Slot 0 is shared by every type 14 monster, so at most one of their shots is in flight at a
	 * time.
	 */
	private Projectile[] enemyShots = new Projectile[2];
	/**
	 * Shot of the type 16 monster. It is moved, hit-tested and painted only on level 3.
	 */
	private Projectile bossShot;
	/**
	 * Scratch reference used while the monsters are built from the level's platform list.
	 */
	private Platform currentTile;
	/**
	 * Holds one entry per element of stage.platforms and is rebuilt at each level start.
	 */
	private Monster[] enemies;
	private Image[] enemyFrames;
	private Image boxImage;
	private Image enemyShotImage;
	private Image bossShotImage;
	private Image[] dieEffectImages = new Image[3];
	/**
	 * The single drop slot, so a new drop overwrites any item still on the ground. value picks the
	 * kind (0 ammo, 1 health, 2 a timed hazard) and count is its timer.
	 */
	private Coin item;
	private Image foodImage;
	private Image upImage;
	private boolean blinkFlag;

	//-------------------- 三角函数表 --------------------
	private static int[] cosTable = {10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2};
	/**
	 * Used with cosTable as the x and y steps of the special move's shots, with values from -10 to
	 * 10 over 40 entries. Shots 0 to 19 use their own index and shots 20 to 39 use their index
	 * minus 5, so shot 25 takes entry 20.
	 */
	private static int[] sinTable = {0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10};

	/**
	 * ARGB fill for the 100 by 100 box behind the in-game menu. The constructor gives every pixel
	 * alpha 0x66, and drawRGB is called with processAlpha set, so the game stays visible through
	 * the box.
	 */
	private int[] pixels = new int[10000];

	/**
	 * Loaded the first time the exit screen (state 16) is painted, and dropped again when that
	 * screen is left.
	 */
	private Image exitImage;
	/**
	 * Null whenever music is stopped; resumeMusic builds it again.
	 */
	private Player music;
	private Image backgroundImage;
	private Image[] soundImages;
	/**
	 * State to return to when the pause screen (99) is left.
	 */
	private int savedState;
	/**
	 * Second byte of the save record; it is set when the player agrees to save at the level-clear
	 * prompt.
	 */
	private boolean hasSave;

	/**
	 * Drops the three images that only the main menu uses before play starts, to free heap. Every
	 * path from play back to state 1 first reloads any of them that are null, because paint in
	 * state 1 draws logoImage and menuImage.
	 */
	private void clearImages() {
		logoImage = null;
		upImage = null;
		menuImage = null;
		System.gc();
	}

	/**
	 * Loads every image, builds the player, projectiles and item, sets up music according to
	 * musicOn, reads the save and starts the game thread. All image loading sits in one try block,
	 * so a missing resource leaves that image and every later one null.
	 */
	public GameScreen() {
		shots = new Projectile[40];
		enemyShots = new Projectile[2];
		dieEffectImages = new Image[3];
		pixels = new int[10000];

		setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;

		try {
			logoImage = Image.createImage("/gameLogo.png");
			playerImage = Image.createImage("/p.png");
			spriteSheet = Image.createImage("/biao2.png");
			weaponImage = Image.createImage("/weapon.png");
			numberImage = Image.createImage("/numbers.png");
			foodImage = Image.createImage("/food.png");
			boxImage = Image.createImage("/box.png");
			dieImage = Image.createImage("/die.png");
			enemyShotImage = Image.createImage("/ebiao1.png");
			bossShotImage = Image.createImage("/ebiao3.png");
			headImage = Image.createImage("/head1.png");
			bloodImage = Image.createImage("/blood.png");
			bloodBarIcon = Image.createImage("/blood1.png");
			menuImage = Image.createImage("/menu.png");
			upImage = Image.createImage("/up.png");
			backgroundImage = Image.createImage("/bj.png");

			soundImages = new Image[4];
			soundImages[0] = Image.createImage("/sound.png");
			soundImages[1] = Image.createImage("/close.png");
			soundImages[2] = Image.createImage("/yes.png");
			soundImages[3] = Image.createImage("/no.png");

			// Loads /0.png, /1.png and /2.png, the three images drawn around the player during the
			// special move.
			for (int i = 0; i < 3; i++) {
				dieEffectImages[i] = Image.createImage("/" + i + ".png");
			}
		} catch (Exception erro) {
			System.out.println("create Logo" + erro);
		}

		// The player frame is 76 by 53; the height of 53 also appears in the spawn positions and
		// the collision probes in update.
		player = new Player2(playerImage, 76, 53);
		bullet = new Projectile(spriteSheet, 13, 12);
		item = new Coin(foodImage, 17, 15);

		for (int i = 0; i < shots.length; i++) {
			shots[i] = new Projectile(spriteSheet, 15, 12);
		}

		Image.createImage(upImage, 0, 0, 8, 13, 0);
		Image.createImage(upImage, 8, 0, 8, 13, 0);
		enemyShots[0] = new Projectile(enemyShotImage, 10, 19);
		bossShot = new Projectile(bossShotImage, 15, 15);

		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0x66006666;
		}

		// The player is created first so that it exists if music is wanted; with musicOn false it
		// is closed again at once.
		startMusic();
		if (musicOn) {
			resumeMusic();
		} else {
			stopMusic();
		}
		state = 1;
		// loadSave sets levelNumber from the record store, or to 0 when no store exists. The
		// thread starts last, so update never runs before every field is set.
		loadSave();
		stage = new Level();
		new Thread(this).start();
	}

	//-------------------- 主循环 --------------------

	public final void run() {
		// Loops forever on its own thread. Each pass times update plus repaint and sleeps for the
		// rest of frameDelay. repaint only queues a paint, so the measured time mostly covers the
		// update.
		while (true) {
			if (!exitRequested) {
				frameStart = System.currentTimeMillis();
				update();
				repaint();
				frameEnd = System.currentTimeMillis();
				if (frameEnd - frameStart < frameDelay) {
					try {
						Thread.sleep(frameDelay - (frameEnd - frameStart));
					} catch (Exception ignored) {
					}
				}
			} else {
				Game.instance.notifyDestroyed();
			}
		}
	}

	/**
	 * Advances one frame for the current state. It is synchronized with paint, so a paint never
	 * sees a frame that is half updated. Each menu and dialog reads keyState and then clears every
	 * key, so one press acts once even if it is held; play (state 5) keeps the flags while keys
	 * are down.
	 */
	private synchronized void update() {
		switch(state) {
			default:
				break;
			// Splash: lasts 200 frames, about 14 seconds at 70 ms each, and then opens the main
			// menu.
			case 0:
				if (++tick == 200) {
					tick = 0;
					state = 1;
					System.gc();
					return;
				}
				break;
			// In-game menu: up and down move through the four items and wrap at both ends, and
			// select or key 6 picks the highlighted item.
			case 2:
				if (keyState[1]) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = gameMenuItems.length - 1;
					}
				} else if (keyState[2]) {
					menuIndex++;
					if (menuIndex >= gameMenuItems.length) {
						menuIndex = 0;
					}
				} else if ((keyState[5] || keyState[6])) {
					// Resume returns straight to play. Settings and help record returnPage 2 so
					// that back comes here, and the last item asks for confirmation in state 101.
					if (menuIndex == 0) {
						state = 5;
					} else if (menuIndex == 1) {
						state = 3;
						returnPage = 2;
					} else if (menuIndex == 2) {
						state = 4;
						returnPage = 2;
					} else if (menuIndex == 3) {
						state = 101;
					}
				}
				clearKeys();
				return;
			// Settings: key 7 returns to whichever menu opened the screen, and key 6 toggles
			// musicOn and starts or closes the player to match.
			case 3:
				if (keyState[7]) {
					if (returnPage == 1) {
						state = 1;
					} else {
						state = 2;
					}
				} else if (keyState[6]) {
					// The assignment inside the condition flips musicOn first and then tests its
					// new value.
					if (musicOn = !musicOn) {
						resumeMusic();
					} else {
						stopMusic();
					}
				}
				clearKeys();
				return;
			// Help: key 7 returns and resets the page for the next visit. Up pages back, and down
			// or key 6 pages forward, wrapping at both ends.
			case 4:
				if (keyState[7]) {
					if (returnPage == 1) {
						state = 1;
					} else {
						state = 2;
					}
					helpPage = 0;
				}
				if (keyState[1]) {
					helpPage--;
					if (helpPage < 0) {
						// With 3 pages, going back from page 0 lands on page 2.
						helpPage = helpText.length / helpPageSize - 1;
					}
				} else if (keyState[2] || keyState[6]) {
					helpPage++;
					if (helpPage >= helpText.length / helpPageSize) {
						helpPage = 0;
					}
				}
				clearKeys();
				return;
			// Play. Key 6 opens the in-game menu. Key 7 pauses into state 99, keeping the current
			// state to come back to and closing the music. levelPhase then selects this frame's
			// work.
			case 5: {
				if (keyState[6]) {
					state = 2;
					keyState[6] = false;
					tick = 0;
				}

				if (keyState[7]) {
					savedState = state;
					state = 99;
					stopMusic();
					keyState[7] = false;
				}

				// Intro. On the first frame (tick 0) it places the player, returns the projectiles
				// and item to their start values, loads the level and builds one monster per
				// platform entry. The intro text then stays for 20 frames before play begins.
				if (levelPhase == 0) {
					if (tick == 0) {
						// Spawn height depends on the level: 320 - 53 - 16 - 32 = 219 in general
						// and 320 - 49 - 90 = 181 on level 2.
						player.setPosition(0, screenHeight - 53 - 16 - 32);
						if (levelNumber == 2) {
							player.setPosition(0, screenHeight - 49 - 90);
						}

						bullet.activate();
						enemyShots[0].activate();
						item.count = 0;
						stage.load();
						// One slot per platform entry. The entry's type picks the monster type,
						// image and frame size, and the box types 0 to 2 use boxImage split into
						// three columns.
						enemies = new Monster[stage.platforms.size()];
						// Each level maps tile types to monsters differently; tile 5 becomes
						// monster 12 on level 1 but monster 10 on level 2. The frame width is the
						// image width divided by the number of columns in that sheet.
						if (levelNumber == 1) {
							enemyFrames = new Image[3];
							enemyFrames[0] = RandomUtil.loadImage("/e10.png");
							enemyFrames[1] = RandomUtil.loadImage("/e12.png");
							enemyFrames[2] = RandomUtil.loadImage("/e14.png");

							for (int i = 0; i < enemies.length; ++i) {
								currentTile = (Platform) stage.platforms.elementAt(i);
								if (currentTile.type == 0) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 0);
								} else if (currentTile.type == 1) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 1);
								} else if (currentTile.type == 2) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 2);
								} else if (currentTile.type == 3) {
									enemies[i] = new Monster(enemyFrames[0], enemyFrames[0].getWidth() / 3, enemyFrames[0].getHeight(), currentTile.x, currentTile.y, 10);
								} else if (currentTile.type == 5) {
									enemies[i] = new Monster(enemyFrames[1], enemyFrames[1].getWidth() / 3, enemyFrames[1].getHeight() / 2, currentTile.x, currentTile.y, 12);
								} else if (currentTile.type == 6) {
									enemies[i] = new Monster(enemyFrames[2], enemyFrames[2].getWidth() / 2, enemyFrames[2].getHeight() / 2, currentTile.x, currentTile.y, 14);
								}
							}
						} else if (levelNumber == 2) {
							enemyFrames = new Image[3];
							enemyFrames[0] = RandomUtil.loadImage("/e10.png");
							enemyFrames[1] = RandomUtil.loadImage("/e14.png");
							enemyFrames[2] = RandomUtil.loadImage("/e12.png");

							for (int i = 0; i < enemies.length; ++i) {
								currentTile = (Platform) stage.platforms.elementAt(i);
								if (currentTile.type == 0) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 0);
								} else if (currentTile.type == 1) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 1);
								} else if (currentTile.type == 2) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 2);
								} else if (currentTile.type == 4) {
									enemies[i] = new Monster(enemyFrames[1], enemyFrames[1].getWidth() / 2, enemyFrames[1].getHeight() / 2, currentTile.x, currentTile.y, 14);
								} else if (currentTile.type == 5) {
									enemies[i] = new Monster(enemyFrames[0], enemyFrames[0].getWidth() / 3, enemyFrames[0].getHeight(), currentTile.x, currentTile.y, 10);
								} else if (currentTile.type == 6) {
									enemies[i] = new Monster(enemyFrames[2], enemyFrames[2].getWidth() / 3, enemyFrames[2].getHeight() / 2, currentTile.x, currentTile.y, 12);
								}
							}
						} else if (levelNumber == 3) {
							enemyFrames = new Image[4];
							enemyFrames[0] = RandomUtil.loadImage("/e14.png");
							enemyFrames[1] = RandomUtil.loadImage("/e10.png");
							enemyFrames[2] = RandomUtil.loadImage("/e12.png");
							enemyFrames[3] = RandomUtil.loadImage("/e16.png");

							for (int i = 0; i < enemies.length; ++i) {
								currentTile = (Platform) stage.platforms.elementAt(i);
								if (currentTile.type == 0) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 0);
								} else if (currentTile.type == 1) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 1);
								} else if (currentTile.type == 2) {
									enemies[i] = new Monster(boxImage, boxImage.getWidth() / 3, boxImage.getHeight(), currentTile.x, currentTile.y, 2);
								} else if (currentTile.type == 4) {
									enemies[i] = new Monster(enemyFrames[1], enemyFrames[1].getWidth() / 3, enemyFrames[1].getHeight(), currentTile.x, currentTile.y, 10);
								} else if (currentTile.type == 5) {
									enemies[i] = new Monster(enemyFrames[0], enemyFrames[0].getWidth() / 2, enemyFrames[0].getHeight() / 2, currentTile.x, currentTile.y, 14);
								} else if (currentTile.type == 6) {
									enemies[i] = new Monster(enemyFrames[2], enemyFrames[2].getWidth() / 3, enemyFrames[2].getHeight() / 2, currentTile.x, currentTile.y, 12);
								} else if (currentTile.type == 7) {
									enemies[i] = new Monster(enemyFrames[3], enemyFrames[3].getWidth() / 2, enemyFrames[3].getHeight() / 2, currentTile.x, currentTile.y, 16);
								}
							}
						}

						// Returns all 40 special-move shots to idle for the new level.
						for (int i = 0; i < shots.length; ++i) {
							shots[i].activate();
						}
					}

					++tick;
					if (tick == 20) {
						levelPhase = 10;
						tick = 0;
						return;
					}
					break;
				}

				// Active play. tick wraps at 1000, which is a multiple of 2, 4 and 50, so the tick
				// % n timers below keep an even rhythm across the wrap.
				if (levelPhase == 10) {
					if (++tick == 1000) {
						tick = 0;
					}

					// While no leap is in progress, jumpSpeed refills by 2 per frame up to
					// jumpCap, or up to jumpCapBoss on level 3, so the next jump starts at full
					// strength.
					if (!player.leaping) {
						if (levelNumber != 3) {
							if (player.jumpSpeed < player.jumpCap) {
								player.jumpSpeed += 2;
							}
						} else if (player.jumpSpeed < player.jumpCapBoss) {
							player.jumpSpeed += 2;
						}
					}

					// falling becomes 1 when the player drops below the screen. While it is 1,
					// input and physics are skipped and only the respawn check below runs.
					if (player.falling != 1) {
						// Gravity. While the level can still scroll up, meaning the layer top is
						// above screenHeight - pixelHeight, the world moves up by jumpCapBoss
						// instead of the player moving down. It then moves back 2 px at a time
						// while the foot probe overlaps ground. Otherwise the player falls and is
						// pushed back up the same way.
						if (!player.blocked && !player.leaping) {
							if (stage.getLayerY() > screenHeight - stage.pixelHeight) {
								scrollStage(0, -player.jumpCapBoss);
								player.onGround = false;
								if (!player.flipped) {
									while (stage.collidesWith(player, 1, 28, 53, 20, 1)) {
										scrollStage(0, 2);
										player.onGround = true;
									}
								} else {
									while (stage.collidesWith(player, 1, 35, 53, 20, 1)) {
										scrollStage(0, 2);
										player.onGround = true;
									}
								}

								// Clamps any overshoot so the bottom of the level never rises
								// above the bottom of the screen. For example, pixelHeight 400
								// gives a limit of -80, and a layer at -84 is moved down 4.
								if (stage.getLayerY() < screenHeight - stage.pixelHeight) {
									scrollStage(0, screenHeight - stage.pixelHeight - stage.getLayerY());
								}
							} else {
								player.move(0, player.jumpCapBoss);
								player.onGround = false;
								// Dropping below the screen ends the life by setting health to 0
								// and falling to 1.
								if (player.getY() > screenHeight) {
									player.health = 0;
									player.falling = 1;
								}

								if (player.flipped) {
									while (stage.collidesWith(player, 1, 30, 53, 20, 1)) {
										player.move(0, -2);
										player.onGround = true;
									}
								} else {
									while (stage.collidesWith(player, 1, 23, 53, 20, 1)) {
										player.move(0, -2);
										player.onGround = true;
									}
								}
							}
						}

						// Left: the player faces left and cycles walk frames 30 to 34, or shows
						// frame 18 in the air. While the layer is left of 0 the world scrolls
						// right by 4; otherwise the player walks left only while x is at least -4.
						if (keyState[3] && !player.hurt && !player.ultimate) {
							player.flipped = true;
							if (player.getFrame() < 35 && player.getFrame() >= 30) {
								player.nextFrame();
							} else {
								player.setFrame(30);
							}

							if (player.leaping) {
								player.setFrame(18);
							}

							if (stage.getLayerX() < 0) {
								scrollStage(4, 0);
								// On levels 1 and 2 a wall probe undoes the 4 px scroll, so a wall
								// stops the walk.
								if (levelNumber == 1 && stage.collidesWith(player, 1, 40, 1, 2, 46)) {
									scrollStage(-4, 0);
								}

								if (levelNumber == 2 && stage.collidesWith(player, 1, 40, 20, 2, 26)) {
									scrollStage(-4, 0);
								}

								// A side probe that touches a step lifts the player 4 px and marks
								// it blocked and on ground, and that skips gravity on the next
								// frame.
								if (stage.collidesWith(player, 2, 23, 1, 30, 46)) {
									player.move(0, -4);
									player.blocked = true;
									player.onGround = true;
								} else {
									player.blocked = false;
								}
							} else if (player.getX() >= -4) {
								player.move(-4, 0);
							}
						} else if (keyState[4] && !player.hurt && !player.ultimate) {
							player.flipped = false;
							if (player.getFrame() < 5 && player.getFrame() >= 0) {
								player.nextFrame();
							} else {
								player.setFrame(0);
							}

							if (player.leaping) {
								player.setFrame(12);
							}

							if (player.getX() < screenWidth / 2 - 45) {
								player.move(4, 0);
							} else if (stage.getLayerX() > -stage.pixelWidth + screenWidth) {
								scrollStage(-4, 0);
								if (levelNumber == 1 && stage.collidesWith(player, 1, 30, 1, 11, 46)) {
									scrollStage(4, 0);
								}

								if (levelNumber == 2 && stage.collidesWith(player, 1, 30, 20, 11, 26)) {
									scrollStage(4, 0);
								}

								// Below y 50 the player itself is lifted; nearer the top the world
								// scrolls down instead, which keeps the player about 50 px or more
								// from the top edge.
								if (stage.collidesWith(player, 3, 23, 1, 30, 46)) {
									if (player.getY() > 50) {
										player.move(0, -4);
									} else {
										scrollStage(0, 4);
									}

									player.blocked = true;
									player.onGround = true;
								} else {
									player.blocked = false;
								}
							} else if (levelNumber < 3) {
								levelPhase = 20;
								tick = 0;
							}
						} else if (keyState[5] && !player.hurt && !player.leaping && !player.attacking) {
							player.attackStep = 0;
							player.attacking = true;
							keyState[5] = false;
						}

						// The swing lasts while attackStep is below 3. slashEnemy and attackEnemy
						// deal damage only on step 2.
						if (player.attacking) {
							// Swing frames run 27 to 29 facing left and 9 to 11 facing right,
							// restarting from the first frame whenever the current frame is
							// outside that range.
							if (player.attackStep < 3) {
								if (player.flipped) {
									if (player.getFrame() < 29 && player.getFrame() >= 27) {
										player.nextFrame();
									} else {
										player.setFrame(27);
									}
								}

								if (!player.flipped) {
									if (player.getFrame() < 11 && player.getFrame() >= 9) {
										player.nextFrame();
									} else {
										player.setFrame(9);
									}
								}
							} else {
								player.attacking = false;
							}
						}

						// Up, which keys 1 and 3 also set, shows the jump frame but starts a leap
						// only from the ground. Keys 1 and 3 also set left or right, so the leap
						// drifts sideways while the key is held.
						if (keyState[1] && !player.hurt) {
							if (player.flipped) {
								player.setFrame(18);
							} else {
								player.setFrame(12);
							}

							if (player.onGround && !player.leaping) {
								player.leapRising = true;
								player.leaping = true;
								player.onGround = false;
							}
						}

						// Rising: the player moves up by jumpSpeed, which drops by 2 each frame,
						// so a jump that starts at 10 climbs 10 + 8 + 6 + 4 + 2 = 30 px in five
						// frames. Near the top (y 50 or less) the world scrolls down instead.
						if (player.leaping) {
							if (player.leapRising && player.jumpSpeed > 0) {
								if (player.getY() > 50) {
									player.move(0, -player.jumpSpeed);
									player.jumpSpeed -= 2;
								} else {
									scrollStage(0, player.jumpSpeed);
									player.jumpSpeed -= 2;
								}
							} else {
								// The fall from a leap works like gravity: the world or the player
								// moves down by jumpSpeed, which grows again by 2 up to the cap.
								// Touching ground undoes the last step and ends the leap.
								player.leapRising = false;
								if (stage.getLayerY() > screenHeight - stage.pixelHeight) {
									scrollStage(0, -player.jumpSpeed);
									if (player.flipped) {
										player.setFrame(19);
									} else {
										player.setFrame(13);
									}

									if (stage.collidesWith(player, 1, 18, 50, 18, 1)) {
										scrollStage(0, player.jumpSpeed);
										player.leaping = false;
									}

									if (stage.getLayerY() < screenHeight - stage.pixelHeight) {
										scrollStage(0, screenHeight - stage.pixelHeight - stage.getLayerY());
										player.leaping = false;
									}
								} else {
									player.move(0, player.jumpSpeed);
									if (player.flipped) {
										player.setFrame(19);
									} else {
										player.setFrame(13);
									}

									if (stage.collidesWith(player, 1, 18, 50, 18, 1)) {
										player.move(0, -player.jumpSpeed);
										player.leaping = false;
									}
								}

								if (levelNumber != 3) {
									if (player.jumpSpeed < player.jumpCap) {
										player.jumpSpeed += 2;
									}
								} else if (player.jumpSpeed < player.jumpCapBoss) {
									player.jumpSpeed += 2;
								}

								if (player.getY() > screenHeight) {
									player.health = 0;
									player.falling = 1;
								}
							}
						}

						// Throw: needs key 0, some ammo and the single bullet idle. Each throw
						// costs one ammo and launches with an x step of -10 or 10 in the facing
						// direction.
						if (keyState[8] && !player.hurt && player.ammo > 0 && !player.ultimate) {
							player.shooting = true;
							player.fireFrame = 0;

							if (player.shooting) {
								if (player.fireFrame < 2) {
									if (player.flipped) {
										if (player.leaping) {
											player.setFrame(26);
										} else {
											player.setFrame(26);
										}
									} else {
										player.setFrame(8);
									}

									if (bullet.active) {
										--player.ammo;
										if (player.flipped) {
											bullet.launch(player.getCenterX() - 28, player.getY() + 25, -10, 0, 2);
										} else {
											bullet.launch(player.getCenterX() + 15, player.getY() + 25, 10, 0, 2);
										}
									}
								} else {
									player.shooting = false;
								}
							}
						}

						// The flying bullet moves, leaves play past either side edge and is tested
						// against each on-screen monster. Types 12 and 16 are tested with an
						// explicit box through collidesWith, and all other types with intersects.
						if (!bullet.active) {
							bullet.move(bullet.speedX, bullet.speedY);
							bullet.update();
							if (bullet.getX() < 0 || bullet.getX() > screenWidth) {
								bullet.activate();
							}

							for (int i = 0; i < enemies.length; ++i) {
								if (enemies[i].onScreen) {
									if (enemies[i].type != 12 && enemies[i].type != 16) {
										if (bullet.intersects(enemies[i])) {
											bullet.activate();
											// Each hit takes 50 hit points off the monster. A
											// box that reaches 0 drops its item.
											enemies[i].hitPoints -= 50;
											enemies[i].hurt = true;
											if (enemies[i].hitPoints <= 0) {
												enemies[i].kill();
												if (enemies[i].type < 3) {
													dropItem(enemies[i]);
												}
											}
										}
									} else if (bullet.collidesWith(enemies[i], 20, 10, 0, 32)) {
										bullet.activate();
										enemies[i].hitPoints -= 50;
										enemies[i].hurt = true;
										if (enemies[i].hitPoints <= 0) {
											enemies[i].kill();
											if (enemies[i].type < 3) {
												dropItem(enemies[i]);
											}
										}
									}
								}
							}
						}

						// Special: needs key #, no hurt or leap, and the gauge exactly full at
						// 200. It empties the gauge and clears the key flag, so it fires once per
						// press.
						if (keyState[9] && !player.hurt && !player.leaping && player.specialGauge == 200) {
							player.ultimate = true;
							player.ultimateStep = 0;
							player.specialGauge = 0;
							keyState[9] = false;
						}

						// While ultimateStep is below 6, the player cycles frames 20 to 23 or 14
						// to 17, and each idle pooled shot is launched from the player with its
						// table entry as its step. Only idle shots are launched, so each fires
						// once and flies until it leaves the screen or hits something.
						if (player.ultimate) {
							if (player.ultimateStep < 6) {
								if (player.flipped) {
									if (player.getFrame() < 23 && player.getFrame() >= 20) {
										player.nextFrame();
									} else {
										player.setFrame(20);
									}
								}

								if (!player.flipped) {
									if (player.getFrame() < 17 && player.getFrame() >= 14) {
										player.nextFrame();
									} else {
										player.setFrame(14);
									}
								}

								int i;
								// The first half of the pool uses table entries 0 to 19 and the
								// second half uses entries 15 to 34.
								for (i = 0; i < shots.length / 2; ++i) {
									if (shots[i].active) {
										shots[i].launch(player.getCenterX() - 10, player.getY(), cosTable[i], sinTable[i], 20);
									}
								}

								for (i = shots.length / 2; i < shots.length; ++i) {
									if (shots[i].active) {
										shots[i].launch(player.getCenterX() - 10, player.getY(), cosTable[i + 15 - 20], sinTable[i + 15 - 20], 20);
									}
								}
							} else {
								player.ultimate = false;
							}
						}

						// Each pooled shot moves by its step, leaves play at any screen edge, and
						// is tested with a 0, 0, 46, 46 box against every monster not yet dead,
						// whether on screen or not. Damage and box drops follow the same rules as
						// the bullet.
						for (int i = 0; i < shots.length; ++i) {
							if (!shots[i].active) {
								shots[i].update();
								shots[i].move(shots[i].speedX, shots[i].speedY);
								if (shots[i].getY() > screenHeight || shots[i].getY() < 0 || shots[i].getX() > screenWidth || shots[i].getX() < 0) {
									shots[i].activate();
								}

								for (int i1 = 0; i1 < enemies.length; ++i1) {
									if (shots[i].collidesWith(enemies[i1], 0, 0, 46, 46) && !enemies[i1].dead) {
										shots[i].activate();
										enemies[i1].hitPoints -= 50;
										enemies[i1].hurt = true;
										if (enemies[i1].hitPoints <= 0) {
											enemies[i1].kill();
											if (enemies[i1].type < 3) {
												dropItem(enemies[i1]);
											}
										}
									}
								}
							}
						}

						// The idle pose (frame 24 or 6) is shown only when no action or movement
						// key has already set the frame.
						if (!player.leaping && !player.attacking && !player.ultimate && !player.hurt && !keyState[3] && !keyState[4] && !keyState[8]) {
							if (player.flipped) {
								player.setFrame(24);
							} else {
								player.setFrame(6);
							}
						}

						// Item pickup. Ammo (value 0) and health (value 1) can be taken only after
						// count has run down from 10; ammo adds 20, capped at 30, and health adds
						// 50, capped at 100.
						if (!item.collected) {
							if (item.count > 0) {
								--item.count;
							}

							if (item.collidesWith(player, 18, 1, 20, 53)) {
								if (item.value == 0 && item.count == 0) {
									player.ammo += 20;
									if (player.ammo > 30) {
										player.ammo = 30;
									}

									item.collect();
								} else if (item.value == 1 && item.count == 0) {
									player.health += 50;
									if (player.health > 100) {
										player.health = 100;
									}

									item.collect();
								} else if (item.value == 2 && item.count >= 18) {
									item.count = 18;
								} else if (item.value == 2 && item.count == 8) {
									player.health -= 5;
								}
							}

							if (item.value == 2 && item.count == 0) {
								item.collect();
							}
						}

						// Monsters whose box lies between the left edge and 32 px past the right
						// edge get attack() each frame, and type 13 gets it only at exactly x =
						// screenWidth / 2 + 16. Every other monster except the type 16 boss has
						// onScreen cleared.
						for (int i = 0; i < enemies.length; ++i) {
							if (enemies[i].getX() + enemies[i].frameWidth > 0 && enemies[i].getX() < screenWidth + 32) {
								if (enemies[i].type == 13) {
									if (enemies[i].getX() == screenWidth / 2 + 16) {
										enemies[i].attack();
									}
								} else {
									enemies[i].attack();
								}
							} else if (enemies[i].type != 16) {
								enemies[i].onScreen = false;
							}
						}

						updateEnemies();
						// The type 14 shot moves by its step and leaves play past either side
						// edge. On contact it costs 2 health and starts the hurt state, unless the
						// player is already hurt or in the special move.
						if (!enemyShots[0].active) {
							enemyShots[0].move(enemyShots[0].speedX, enemyShots[0].speedY);
							enemyShots[0].update();
							if (enemyShots[0].getX() < 0 || enemyShots[0].getX() > screenWidth) {
								enemyShots[0].activate();
							}

							if (enemyShots[0].collidesWith(player, 35, 10, 5, 32)) {
								enemyShots[0].activate();
								if (!player.hurt && !player.ultimate) {
									player.health -= 2;
									player.hurt = true;
									if (player.flipped) {
										player.setFrame(25);
									} else {
										player.setFrame(7);
									}
								}
							}
						}

						// The boss shot follows the same rules, and is checked only on level 3.
						if (levelNumber == 3 && !bossShot.active) {
							bossShot.move(bossShot.speedX, bossShot.speedY);
							if (bossShot.getX() < 0 || bossShot.getX() > screenWidth) {
								bossShot.activate();
							}

							if (bossShot.collidesWith(player, 35, 10, 5, 32)) {
								bossShot.activate();
								if (!player.hurt && !player.ultimate) {
									player.health -= 2;
									player.hurt = true;
									if (player.flipped) {
										player.setFrame(25);
									} else {
										player.setFrame(7);
									}
								}
							}
						}

						// Dead monsters count deathTimer down for their death animation. When the
						// boss reaches 0, the level ends at once by entering phase 20.
						for (int i = 0; i < enemies.length; ++i) {
							if (enemies[i].dead && enemies[i].deathTimer > 0) {
								--enemies[i].deathTimer;
								if (enemies[i].type == 16 && enemies[i].deathTimer == 0) {
									tick = 0;
									levelPhase = 20;
									break;
								}
							}
						}

						// The monster at index 1 is marked dead once it is more than a screen
						// width from the player horizontally, which lets allEnemiesDead pass
						// without it.
						if (enemies[1].hitPoints > 0 && Math.abs(enemies[1].getX() - player.getX()) > screenWidth) {
							enemies[1].hitPoints = 0;
							enemies[1].dead = true;
						}

						// When no monster other than a box is left alive, the level clear starts.
						if (allEnemiesDead()) {
							tick = 0;
							levelPhase = 20;
						}
					} else if (player.respawnTimer != 1 && player.respawnTimer == 80) {
						player.setState(1);
						player.respawnTimer = 0;
						levelPhase = 0;
						tick = 0;
					}

					// A negative lives count means game over. The menu images freed by clearImages
					// are reloaded before the return to state 1, because its paint draws them.
					player.update();
					if (player.lives < 0) {
						try {
							if (logoImage == null) {
								logoImage = Image.createImage("/gameLogo.png");
							}

							if (upImage == null) {
								upImage = Image.createImage("/up.png");
							}

							if (menuImage == null) {
								menuImage = Image.createImage("/menu.png");
							}
						} catch (Exception e1) {
							System.out.println("pic erro");
						}

						state = 1;
						return;
					}
					break;
				}

				// Level clear: after 80 frames (about 5.6 s) levelNumber advances. Level 4 means
				// the game is finished (phase 30); otherwise the save prompt (state 103) comes
				// before the next intro.
				if (levelPhase == 20) {
					if (!allEnemiesDead()) {
						levelPhase = 10;
						return;
					}

					if (++tick == 80) {
						++levelNumber;
						if (levelNumber == 4) {
							levelPhase = 30;
							return;
						}

						state = 103;
						return;
					}
					break;
				}

				// The ending shows for 200 frames and then returns to the main menu with the menu
				// images restored.
				if (levelPhase == 30) {
					if (++tick == 200) {
						try {
							if (logoImage == null) {
								logoImage = Image.createImage("/gameLogo.png");
							}

							if (upImage == null) {
								upImage = Image.createImage("/up.png");
							}

							if (menuImage == null) {
								menuImage = Image.createImage("/menu.png");
							}
						} catch (Exception e1) {
							System.out.println("pic erro");
						}

						state = 1;
						tick = 0;
						break;
					}
				}
				break;
			}
			// Main menu: left and right cycle seven entries, shown one at a time from menuImage.
			// The entries are 0 new game, 1 continue, 2 exit-and-link prompt, 3 settings, 4 help,
			// 5 about and 6 exit confirmation.
			case 1:
				++tick;
				if (keyState[3]) {
					--menuIndex;
					if (menuIndex < 0) {
						menuIndex = 6;
					}
				} else if (keyState[4]) {
					++menuIndex;
					if (menuIndex >= 7) {
						menuIndex = 0;
					}
				} else if (keyState[5] || keyState[6]) {
					if (menuIndex == 0) {
						levelNumber = 1;
						clearImages();
						tick = 0;
						state = 5;
						levelPhase = 0;
						player.setState(0);
					} else {
						String rmsStoreName;
						// Continue first looks for the HXSG store. Without it, play starts at
						// level 1; with it, loadSave sets levelNumber from the saved record.
						if (menuIndex == 1) {
							rmsStoreName = "HXSG";
							boolean exists = false;
							String[] stores = RecordStore.listRecordStores();
							if (stores != null) {
								for (byte i = 0; i < stores.length; ++i) {
									if (stores[i].equals(rmsStoreName)) {
										exists = true;
										break;
									}
								}
							}

							if (exists) {
								loadSave();
							} else {
								levelNumber = 1;
							}

							clearImages();
							tick = 0;
							state = 5;
							levelPhase = 0;
							player.setState(0);
						} else if (menuIndex == 2) {
							state = 7;
							returnPage = 1;
						} else if (menuIndex == 3) {
							state = 3;
							returnPage = 1;
						} else if (menuIndex == 4) {
							state = 4;
							returnPage = 1;
						} else if (menuIndex == 5) {
							state = 15;
							returnPage = 1;
						} else if (menuIndex == 6) {
							state = 102;
						}
					}
				}

				clearKeys();
				return;
			case 6:
				if (keyState[7]) {
					state = 5;
				}

				clearKeys();
				return;
			// Key 7 asks the platform to open a page and ends the app, and exitRequested is set
			// first so the run loop stops updating. Key 6 goes back to the main menu.
			case 7:
				if (keyState[7]) {
					try {
						exitRequested = true;
						Game.instance.platformRequest("http://portal.example/go/game");
						Game.instance.notifyDestroyed();
					} catch (Exception ignored) {
						System.out.println("链接WAP网页出错");
					}
				} else if (keyState[6]) {
					state = 1;
				}

				clearKeys();
				return;
			// About screen: key 7 returns to the menu that opened it.
			case 15:
				if (keyState[7]) {
					if (returnPage == 1) {
						state = 1;
					} else {
						state = 2;
					}

					helpPage = 0;
				}

				clearKeys();
				return;
			// Exit screen: key 6 opens the page and then ends the app, and key 7 only ends it.
			// Both drop exitImage and set exitRequested.
			case 16:
				if (keyState[6]) {
					if (this.exitImage != null) {
						this.exitImage = null;
					}

					try {
						this.exitRequested = true;
						Game.instance.platformRequest("http://portal.example/go/game");
						Game.instance.notifyDestroyed();
					} catch (Exception e1) {
						System.out.println("链接WAP网页出错");
					}
				}

				if (keyState[7]) {
					exitRequested = true;
					if (exitImage != null) {
						exitImage = null;
					}

					Game.instance.notifyDestroyed();
				}

				clearKeys();
				return;
			// Pause: key 7 restores the saved state, and restarts the music only if musicOn is
			// set.
			case 99:
				if (keyState[7]) {
					state = savedState;
					if (musicOn) {
						resumeMusic();
					} else {
						stopMusic();
					}
				}

				clearKeys();
				return;
			// Sound prompt: key 7 turns music off and key 6 turns it on, and either one then opens
			// the main menu.
			case 100:
				if (keyState[7]) {
					musicOn = false;
					stopMusic();
					tick = 0;
					state = 1;
				} else if (keyState[6]) {
					musicOn = true;
					resumeMusic();
					tick = 0;
					state = 1;
				}

				clearKeys();
				return;
			// Confirm return to the main menu: key 6 reloads any freed images and resets the menu
			// cursor, and key 7 goes back to the in-game menu.
			case 101:
				if (keyState[6]) {
					try {
						if (logoImage == null) {
							logoImage = Image.createImage("/gameLogo.png");
						}

						if (upImage == null) {
							upImage = Image.createImage("/up.png");
						}

						if (menuImage == null) {
							menuImage = Image.createImage("/menu.png");
						}
					} catch (Exception e1) {
						System.out.println("pic erro");
					}

					state = 1;
					menuIndex = 0;
				}

				if (keyState[7]) {
					state = 2;
					tick = 0;
				}

				clearKeys();
				return;
			// Confirm exit: key 6 cancels to the main menu, and key 7 shows the exit screen.
			case 102:
				if (keyState[6]) {
					state = 1;
					menuIndex = 0;
				}

				if (keyState[7]) {
					this.state = 16;
				}

				clearKeys();
				return;
			// Save prompt after a cleared level. Key 6 replaces the HXSG store with one 2-byte
			// record: the level to play next, already incremented, and hasSave as 1. Deleting the
			// store first makes the new record ID 1, the one loadSave reads. Either key then
			// starts that level's intro.
			case 103:
				if (keyState[6]) {
					this.hasSave = true;

					// Deleting a store that does not exist throws a RecordStoreException, which is
					// ignored here.
					try {
						RecordStore.deleteRecordStore("HXSG");
					} catch (RecordStoreException e1) {
					}

					try {
						RecordStore store = RecordStore.openRecordStore("HXSG", true);
						byte[] data = new byte[2];
						data[0] = levelNumber;
						data[1] = (byte) (hasSave ? 1 : 0);
						store.addRecord(data, 0, data.length);
						store.closeRecordStore();
					} catch (RecordStoreException e) {
					}

					state = 5;
					tick = 0;
					levelPhase = 0;
					player.setState(2);
				}

				if (keyState[7]) {
					hasSave = false;
					state = 5;
					tick = 0;
					levelPhase = 0;
					player.setState(2);
				}

				clearKeys();
		}
	}

	/**
	 * Returns true when every monster that is not a box (types 0, 1 and 2) is dead, so boxes never
	 * hold up a level clear. An empty array also returns true.
	 */
	private boolean allEnemiesDead() {
		for (int i = 0; i < enemies.length; ++i) {
			if (!enemies[i].dead) {
				if (enemies[i].type != 0 && enemies[i].type != 1 && enemies[i].type != 2) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Moves the world by (x, y): the tile layer, the stage's scroll values, every monster, and the
	 * item and enemy shots while they are in play. The player is not moved, so moving the world
	 * left makes the player seem to walk right.
	 */
	private void scrollStage(int x, int y) {
		stage.tiles.move(x, y);
		stage.baseY += x;
		stage.floorY += y;
		stage.backgroundX += x;
		stage.scrollX += x;
		stage.bridgeX += x;
		// Keeps backgroundX between -240 and -1 on the 240-wide screen: at -239 or below it gains
		// one screen width, and at 0 or above it loses one. For example, -238 scrolled by -4 gives
		// -242, which becomes -2.
		if (levelNumber == 1) {
			if (screenWidth + 1 - stage.backgroundX >= screenWidth << 1) {
				stage.backgroundX += screenWidth;
			}

			if (screenWidth - screenWidth <= stage.backgroundX) {
				stage.backgroundX -= screenWidth;
			}
		} else if (levelNumber == 2) {
			if (screenWidth + 1 - stage.backgroundX >= screenWidth << 1) {
				stage.backgroundX += screenWidth;
			}

			if (screenWidth - screenWidth <= stage.backgroundX) {
				stage.backgroundX -= screenWidth;
			}
		} else if (levelNumber == 3) {
			if (screenWidth + 1 - stage.backgroundX >= screenWidth << 1) {
				stage.backgroundX += screenWidth;
			}

			if (screenWidth - screenWidth <= stage.backgroundX) {
				stage.backgroundX -= screenWidth;
			}
		}

		for (int i = 0; i < enemies.length; ++i) {
			enemies[i].move(x, y);
		}

		if (!item.collected) {
			item.move(x, y);
		}

		if (!enemyShots[0].active) {
			enemyShots[0].move(x, y);
		}

		if (levelNumber == 3 && !bossShot.active) {
			bossShot.move(x, y);
		}
	}

	/**
	 * Turns the single item slot into the drop of a destroyed box, at the box's position, with the
	 * box type as the item kind. Ammo and health wait 10 frames before they can be taken, and the
	 * hazard counts down from 68.
	 */
	private void dropItem(Monster monster) {
		int x = monster.getX();
		int y = monster.getY();
		int type = monster.type;
		item.value = type;
		if (item.value == 0) {
			item.setFrame(0);
			item.count = 10;
		} else if (item.value == 1) {
			item.setFrame(1);
			item.count = 10;
		} else if (item.value == 2) {
			item.setFrame(2);
			item.count = 68;
		}

		item.setPosition(x, y);
		item.collected = false;
	}

	/**
	 * Sword hit test: the probe uses 0, 0, 30, 46 when the player faces left and 25, 0, 40, 46
	 * when facing right. A hit removes 50 HP and sets hurt, and at 0 or below the monster is
	 * killed; any drop is left to the caller.
	 */
	private void slashEnemy(Monster monster) {
		if (player.flipped) {
			if (monster.collidesWith(player, 0, 0, 30, 46) && player.attackStep == 2) {
				monster.hitPoints -= 50;
				monster.hurt = true;
				if (monster.hitPoints <= 0) {
					monster.kill();
					return;
				}
			}
		} else if (monster.collidesWith(player, 25, 0, 40, 46) && player.attackStep == 2) {
			monster.hitPoints -= 50;
			monster.hurt = true;
			if (monster.hitPoints <= 0) {
				monster.kill();
			}
		}
	}

	/**
	 * Works like slashEnemy but tests from the player's side with collidesWithAt. The monster box
	 * width comes from the width argument: 60 for type 12 and 30 for type 16.
	 */
	private void attackEnemy(Monster monster, int offsetX, int offsetY, int width, int height) {
		if (player.flipped) {
			if (player.collidesWithAt(10, 0, 30, 46, monster, 12, 0, width, 40) && player.attackStep == 2) {
				monster.hitPoints -= 50;
				monster.hurt = true;
				if (monster.hitPoints <= 0) {
					monster.kill();
					return;
				}
			}
		} else if (player.collidesWithAt(40, 0, 30, 46, monster, 12, 0, width, 40) && player.attackStep == 2) {
			monster.hitPoints -= 50;
			monster.hurt = true;
			if (monster.hitPoints <= 0) {
				monster.kill();
			}
		}
	}

	/**
	 * Runs the AI for on-screen monsters: gravity for those that do not fly, then either clears
	 * the hurt flag or runs the type's behaviour. A hurt monster therefore skips its behaviour for
	 * one frame.
	 */
	private void updateEnemies() {
		for (int i = 0; i < enemies.length; ++i) {
			if (enemies[i].onScreen) {
				// Monsters that are not flying fall 8 px and are pushed back up in 4-pixel steps
				// until they clear the ground. Types 10 and 11 set flying every frame, which
				// exempts them from this step.
				if (!enemies[i].flying) {
					enemies[i].move(0, 8);

					while (stage.collidesWith(enemies[i], 1, 8, 1, enemies[i].getFrameWidth() - 16, enemies[i].getFrameHeight() - 2)) {
						enemies[i].move(0, -4);
					}
				}

				if (enemies[i].hurt) {
					++enemies[i].phase;
					if (enemies[i].type != 16) {
						enemies[i].phase = 0;
						enemies[i].hurt = false;
					} else if (enemies[i].type == 16) {
						enemies[i].phase = 0;
						enemies[i].hurt = false;
					}
				} else {
					switch(enemies[i].type) {
						default:
							break;
						// Boxes never move; they only take sword hits, and a box destroyed by the
						// sword drops its item here.
						case 0:
						case 1:
						case 2:
							if (player.attacking) {
								slashEnemy(enemies[i]);
								if (enemies[i].hitPoints <= 0) {
									dropItem(enemies[i]);
								}
							}
							break;
						case 10:
							enemies[i].flying = true;
							// A direction of 1 moves left toward the player, -1
							// moves right. It changes only outside a band around the player, so
							// the monster does not jitter when lined up.
							if (enemies[i].getX() > player.getX() + 50) {
								enemies[i].direction = 1;
							} else if (enemies[i].getX() + 30 < player.getX()) {
								enemies[i].direction = -1;
							}

							// Every other frame speed counts 7, 6, 5, 4, 3, 2, 1 and wraps to 8.
							// Speeds above 4 move the monster 4 px down and the rest move it 4 px
							// up, so it bobs 16 px over 16 frames while moving 6 px per step.
							if (tick % 2 == 0) {
								--enemies[i].speed;
								if (enemies[i].speed == 0) {
									enemies[i].speed = 8;
								}

								if (enemies[i].speed > 4) {
									enemies[i].move(-enemies[i].direction * 6, 4);
									if (enemies[i].direction == 1) {
										if (enemies[i].getFrame() == 0) {
											enemies[i].setFrame(1);
										} else if (enemies[i].getFrame() == 1) {
											enemies[i].setFrame(2);
										} else {
											enemies[i].setFrame(0);
										}
									} else if (enemies[i].getFrame() == 3) {
										enemies[i].setFrame(4);
									} else if (enemies[i].getFrame() == 4) {
										enemies[i].setFrame(5);
									} else {
										enemies[i].setFrame(3);
									}
								} else {
									enemies[i].move(-enemies[i].direction * 6, -4);
									if (enemies[i].direction == 1) {
										if (enemies[i].getFrame() == 0) {
											enemies[i].setFrame(1);
										} else if (enemies[i].getFrame() == 1) {
											enemies[i].setFrame(2);
										} else {
											enemies[i].setFrame(0);
										}
									} else if (enemies[i].getFrame() == 3) {
										enemies[i].setFrame(4);
									} else if (enemies[i].getFrame() == 4) {
										enemies[i].setFrame(5);
									} else {
										enemies[i].setFrame(3);
									}
								}
							}

							// Contact damage uses the monster's damage field and applies only when
							// the player is not swinging, not already hurt and not in the special
							// move.
							if (player.attacking) {
								slashEnemy(enemies[i]);
							} else if (!player.hurt && !player.ultimate && enemies[i].collidesWith(player, 35, 10, 5, 32)) {
								player.health -= enemies[i].damage;
								player.hurt = true;
								if (player.flipped) {
									player.setFrame(25);
								} else {
									player.setFrame(7);
								}
							}
							break;
						// Moves 4 px per frame toward the player with no vertical motion, turning
						// only outside a 32 px band on either side of the player.
						case 11:
							enemies[i].flying = true;
							if (enemies[i].getX() > player.getX() + 32) {
								enemies[i].direction = 1;
							} else if (enemies[i].getX() + 32 < player.getX()) {
								enemies[i].direction = -1;
							}

							if (enemies[i].direction == 1) {
								if (enemies[i].getFrame() == 0) {
									enemies[i].setFrame(1);
								} else if (enemies[i].getFrame() == 1) {
									enemies[i].setFrame(2);
								} else {
									enemies[i].setFrame(0);
								}
							} else if (enemies[i].getFrame() == 3) {
								enemies[i].setFrame(4);
							} else if (enemies[i].getFrame() == 4) {
								enemies[i].setFrame(5);
							} else {
								enemies[i].setFrame(3);
							}

							enemies[i].move(-enemies[i].direction << 2, 0);
							if (player.attacking) {
								slashEnemy(enemies[i]);
							} else if (!player.hurt && !player.ultimate && enemies[i].collidesWith(player, 35, 10, 5, 32)) {
								player.health -= enemies[i].damage;
								player.hurt = true;
								if (player.flipped) {
									player.setFrame(25);
								} else {
									player.setFrame(7);
								}
							}
							break;
						// Every other frame the monster steps 2 px toward the player, using walk
						// frames 0 to 2 or 9 to 11. When RandomUtil.nextPercent(100) is below 10,
						// a two-step attack shows frames 4 then 5, or 7 then 8. Contact hurts the
						// player only while state is above 0.
						case 12:
							if (tick % 2 == 0) {
								if (enemies[i].getX() > player.getX() + 32) {
									enemies[i].direction = 1;
								} else if (enemies[i].getX() + 32 < player.getX()) {
									enemies[i].direction = -1;
								}

								if (enemies[i].direction == 1) {
									if (enemies[i].getFrame() < 2 && enemies[i].getFrame() >= 0) {
										enemies[i].nextFrame();
									} else {
										enemies[i].setFrame(0);
									}

									enemies[i].move(-enemies[i].direction << 1, 0);
								} else {
									if (enemies[i].getFrame() < 11 && enemies[i].getFrame() >= 9) {
										enemies[i].nextFrame();
									} else {
										enemies[i].setFrame(9);
									}

									enemies[i].move(-enemies[i].direction << 1, 0);
								}

								if (RandomUtil.nextPercent(100) < 10) {
									enemies[i].state = 1;
								}

								if (enemies[i].state == 1) {
									if (enemies[i].direction == 1) {
										enemies[i].setFrame(4);
									} else {
										enemies[i].setFrame(7);
									}

									enemies[i].state = 2;
								} else if (enemies[i].state == 2) {
									if (enemies[i].direction == 1) {
										enemies[i].setFrame(5);
									} else {
										enemies[i].setFrame(8);
									}

									enemies[i].state = 0;
								}
							}

							// Hit frame 3 or 6 shows when the swing landed.
							if (player.attacking) {
								attackEnemy(enemies[i], 12, 0, 60, 40);
								if (enemies[i].hurt) {
									if (enemies[i].direction == 1) {
										enemies[i].setFrame(3);
									} else {
										enemies[i].setFrame(6);
									}
								}
							} else if (!player.hurt && !player.ultimate && enemies[i].collidesWith(player, 35, 10, 5, 32) && enemies[i].state > 0) {
								player.health -= enemies[i].damage;
								player.hurt = true;
								if (player.flipped) {
									player.setFrame(25);
								} else {
									player.setFrame(7);
								}
							}
							break;
						// Ranged monster. When RandomUtil.nextPercent(100) is below 5, it stops
						// for 4 frames (state 1) and, if the shared shot is idle, fires it with an
						// x step of -5 or 5 by facing. Otherwise it only turns toward the player
						// every other frame; it never walks and deals no contact damage.
						case 14:
							if (RandomUtil.nextPercent(100) < 5) {
								enemies[i].state = 1;
								if (enemyShots[0].active) {
									if (enemies[i].direction == 1) {
										if (enemies[i].getFrame() == 2) {
											enemies[i].setFrame(3);
										} else {
											enemies[i].setFrame(2);
										}

										enemyShots[0].launch(enemies[i].getX() + 8, enemies[i].getY() + 10, -5, 0, 2);
									} else {
										enemies[i].setFrame(4);
										enemyShots[0].launch(enemies[i].getX() + 28, enemies[i].getY() + 10, 5, 0, 2);
									}
								}
							}

							if (enemies[i].state == 1) {
								++enemies[i].timer;
								if (enemies[i].timer == 4) {
									enemies[i].timer = 0;
									enemies[i].state = 0;
								}
							} else if (tick % 2 == 0) {
								if (enemies[i].getX() > player.getX() + 32) {
									enemies[i].direction = 1;
								} else if (enemies[i].getX() + 32 < player.getX()) {
									enemies[i].direction = -1;
								}

								if (enemies[i].direction == 1) {
									if (enemies[i].getFrame() == 0) {
										enemies[i].setFrame(1);
									} else {
										enemies[i].setFrame(0);
									}
								} else if (enemies[i].getFrame() == 6) {
									enemies[i].setFrame(7);
								} else {
									enemies[i].setFrame(6);
								}
							}

							if (player.attacking) {
								slashEnemy(enemies[i]);
								if (enemies[i].hurt) {
									if (enemies[i].direction == 1) {
										enemies[i].setFrame(3);
									} else {
										enemies[i].setFrame(5);
									}
								}
							}
							break;
						// Boss cycle. In state 0 it stands facing the player and starts an attack
						// whenever tick is a multiple of 50. In state 1, timer counts frames: at 6
						// it moves to 80 px left or 60 px right of the player, at 9 it strikes
						// with contact damage, and at 13 it fires bossShot and returns to state 0.
						case 16:
							if (enemies[i].getX() > player.getX()) {
								enemies[i].direction = 1;
							} else if (enemies[i].getX() + 32 < player.getX()) {
								enemies[i].direction = -1;
							}

							if (enemies[i].state == 1) {
								if (enemies[i].direction == 1) {
									if (enemies[i].timer == 6) {
										enemies[i].setPosition(player.getX() - 80, enemies[i].getY());
										enemies[i].setFrame(0);
									} else if (enemies[i].timer == 9) {
										enemies[i].setFrame(1);
										if (!player.hurt && !player.ultimate && enemies[i].collidesWith(player, 35, 10, 5, 32)) {
											player.health -= enemies[i].damage;
											player.hurt = true;
											if (player.flipped) {
												player.setFrame(25);
											} else {
												player.setFrame(7);
											}
										}
									} else if (enemies[i].timer == 13) {
										enemies[i].setFrame(2);
										enemies[i].state = 0;
										bossShot.launch(enemies[i].getCenterX(), enemies[i].getY() + 30, -5, 0, 2);
										bossShot.setFrame(0);
									}
								} else if (enemies[i].timer == 6) {
									enemies[i].setPosition(player.getX() + 60, enemies[i].getY());
									enemies[i].setFrame(6);
								} else if (enemies[i].timer == 9) {
									enemies[i].setFrame(7);
									if (!player.hurt && !player.ultimate && enemies[i].collidesWith(player, 35, 10, 5, 32)) {
										player.health -= enemies[i].damage;
										player.hurt = true;
										if (player.flipped) {
											player.setFrame(25);
										} else {
											player.setFrame(7);
										}
									}
								} else if (enemies[i].timer == 13) {
									enemies[i].setFrame(4);
									enemies[i].state = 0;
									bossShot.launch(enemies[i].getCenterX() + 10, enemies[i].getY() + 30, 5, 0, 2);
									bossShot.setFrame(1);
								}

								++enemies[i].timer;
							} else {
								enemies[i].timer = 0;
								if (tick % 50 == 0) {
									enemies[i].state = 1;
								}

								if (enemies[i].direction == 1) {
									enemies[i].setFrame(0);
								} else {
									enemies[i].setFrame(6);
								}

								if (player.attacking) {
									attackEnemy(enemies[i], 12, 0, 30, 40);
									if (enemies[i].hurt) {
										if (enemies[i].direction == 1) {
											enemies[i].setFrame(3);
										} else {
											enemies[i].setFrame(5);
										}
									}
								}
							}
					}
				}
			}
		}

	}

	// 启动音乐逻辑
	private void startMusic() {
		// Builds a looping MIDI player from /0.mid and realizes it without starting it. Failures
		// are swallowed, so music may stay null, and the second try absorbs the null case too.
		music = null;

		try {
			music = Manager.createPlayer("".getClass()
					.getResourceAsStream("/0.mid"), "audio/midi");
			music.realize();
		} catch (Exception ignored) {
		}

		try {
			music.setLoopCount(-1);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Starts playback, first rebuilding the player if stopMusic has closed it.
	 */
	private void resumeMusic() {
		if (music == null) {
			startMusic();
		}

		try {
			music.start();
		} catch (Exception ignored) {
		}

	}

	/**
	 * Closes and releases the player instead of pausing it, so the next start plays from the
	 * beginning.
	 */
	private void stopMusic() {
		if (music == null) {
			return;
		}

		try {
			music.close();
			music = null;
		} catch (Exception ignored) {
		}

	}

//-------------------- 绘制 --------------------

	public final synchronized void paint(Graphics graphics) {
		// Draws the current state. The anchor numbers are Graphics constants: 20 is TOP|LEFT, 0x11
		// is HCENTER|TOP, 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 3 is HCENTER|VCENTER.
		graphics.setFont(font);
		switch(state) {
			default:
				break;
			case 0:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (tick <= 100) {
					break;
				}

				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				break;
			// Main menu: the logo is centred vertically, and near the bottom only the 13 px row of
			// menuImage for menuIndex is shown; menuIndex 3 reads from y 39.
			case 1:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(logoImage, screenWidth / 2, (screenHeight - logoImage.getHeight()) / 2, 0x11);
				drawClippedImage(screenWidth / 2 - menuImage.getWidth() / 2, screenHeight - 20, 0, menuIndex * 13, menuImage.getWidth(), 13, menuImage, graphics);
				blinkFlag = !blinkFlag;
				break;
			// Draws the game frame, then a translucent 100 by 100 box with a black border, then
			// the four items 22 px apart. With a height of 320 the first item sits at y = (320 -
			// 88 + 5) / 2 = 118, and the selected item gets drawShadowText colours.
			case 2:
				drawGame(graphics);
				graphics.drawRGB(pixels, 0, 100, screenWidth / 2 - 50, screenHeight / 2 - 50, 100, 100, true);
				graphics.setColor(0x000000);
				graphics.drawLine(screenWidth / 2 - 50, screenHeight / 2 - 50, screenWidth / 2 - 50 + 100, screenHeight / 2 - 50);
				graphics.drawLine(screenWidth / 2 - 50, screenHeight / 2 - 50 + 100, screenWidth / 2 - 50 + 100, screenHeight / 2 - 50 + 100);
				graphics.drawLine(screenWidth / 2 - 50, screenHeight / 2 - 50, screenWidth / 2 - 50, screenHeight / 2 - 50 + 100);
				graphics.drawLine(screenWidth / 2 - 50 + 100, screenHeight / 2 - 50, screenWidth / 2 - 50 + 100, screenHeight / 2 - 50 + 100);

				for (int i = 0; i < gameMenuItems.length; i++) {
					if (i == menuIndex) {
						drawShadowText(gameMenuItems[i], screenWidth / 2, (screenHeight - gameMenuItems.length * 22 + 5) / 2 + i * 22, Graphics.HCENTER | Graphics.TOP, graphics);
					} else {
						drawOutlinedText(gameMenuItems[i], screenWidth / 2, (screenHeight - gameMenuItems.length * 22 + 5) / 2 + i * 22, Graphics.HCENTER | Graphics.TOP, graphics);
					}
				}
				break;
			// Shows the image for music on or off, centred on screen.
			case 3:
				drawPanel(0, 0, screenWidth, screenHeight, graphics);
				graphics.drawImage(soundImages[musicOn ? 0 : 1], screenWidth >> 1, screenHeight >> 1, 0x11);
				drawOutlinedText("更改", 10, screenHeight - 30, Graphics.LEFT | Graphics.TOP, graphics);
				drawOutlinedText("返回", screenWidth - 10, screenHeight - 30, Graphics.RIGHT | Graphics.TOP, graphics);
				break;
			// Shows lines helpPage * 6 to helpPage * 6 + 5 of helpText.
			case 4:
				drawPanel(0, 0, screenWidth, screenHeight, graphics);
				if (backgroundImage != null) {
					graphics.drawImage(backgroundImage, 0, 0, 0);
				}

				drawOutlinedText("游戏帮助", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP, graphics);
				drawOutlinedText("返回", screenWidth - 10, screenHeight - 30, Graphics.RIGHT | Graphics.TOP, graphics);
				drawOutlinedText("下一页", 10, screenHeight - 10, Graphics.LEFT | Graphics.BOTTOM, graphics);

				for (int i = 0; i < helpPageSize; i++) {
					drawOutlinedText(helpText[i + helpPage * helpPageSize], 10, 40 + i * 22, Graphics.LEFT | Graphics.TOP, graphics);
				}
				break;
			case 5:
				drawGame(graphics);
				break;
			case 6:
				drawOutlinedText("暂停", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP, graphics);
				break;
			case 7:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("是否退出游戏", screenWidth / 2, screenHeight / 2 - 2 * font.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("并激活联网", screenWidth / 2, screenHeight / 2 - 1 * font.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("否", 5, screenHeight - 30, 0);
				graphics.drawString("是", screenWidth - 5, screenHeight - 30, Graphics.RIGHT | Graphics.TOP);
				break;
			case 15:
				drawPanel(0, 0, screenWidth, screenHeight, graphics);
				if (backgroundImage != null) {
					graphics.drawImage(backgroundImage, 0, 0, 0);
				}

				drawOutlinedText("游戏关于", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP, graphics);
				drawOutlinedText("返回", screenWidth - 10, screenHeight - 30, Graphics.RIGHT | Graphics.TOP, graphics);

				for (int i = 0; i < helpPageSize; i++) {
					drawOutlinedText(aboutInfo[i + helpPage * helpPageSize], 10, 40 + i * 22, Graphics.LEFT | Graphics.TOP, graphics);
				}
				break;
			// exitImage is loaded on the first paint of this screen; if loading fails it stays
			// null and is tried again on the next paint.
			case 16:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xFFFFFF);
				if (exitImage == null) {
					try {
						exitImage = Image.createImage("/logo/exit.png");
					} catch (Exception ignored) {
						System.out.println("加载退出时的小手图");
					}
				}

				graphics.drawImage(exitImage, screenWidth / 2, screenHeight / 2, 3);
				graphics.drawString("更多精彩游戏", screenWidth / 2, screenHeight / 2 - 1 * font.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2 - 2, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("wap.portal.example", screenWidth / 2, screenHeight / 2 + 1 * font.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("确认", 5, screenHeight - 30, 0);
				graphics.drawString("退出", screenWidth - 5, screenHeight - 30, Graphics.RIGHT | Graphics.TOP);
				break;
			case 99:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (backgroundImage != null) {
					graphics.drawImage(backgroundImage, 0, 0, 0);
				}

				graphics.setColor(0xFFFFFF);
				graphics.drawString("游戏暂停", screenWidth >> 1, screenHeight >> 1, 0x11);
				graphics.drawString("", 0, screenHeight, 36);
				graphics.drawString("返回", screenWidth, screenHeight, 40);
				break;
			case 100:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(soundImages[0], screenWidth >> 1, (screenHeight >> 1) - 30, 0x11);
				drawOutlinedText("需要开启声音?", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP, graphics);
				graphics.drawImage(soundImages[2], 0, screenHeight, 36);
				graphics.drawImage(soundImages[3], screenWidth, screenHeight, 40);
				break;
			case 101:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (backgroundImage != null) {
					graphics.drawImage(backgroundImage, 0, 0, 0);
				}

				graphics.setColor(0xFFFFFF);
				graphics.drawString("是否返回主菜单？", screenWidth >> 1, screenHeight >> 1, 0x11);
				graphics.drawString("是", 0, screenHeight, 36);
				graphics.drawString("否", screenWidth, screenHeight, 40);
				break;
			case 102:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (backgroundImage != null) {
					graphics.drawImage(backgroundImage, 0, 0, 0);
				}

				graphics.setColor(0xFFFFFF);
				graphics.drawString("是否确认退出？", screenWidth >> 1, screenHeight >> 1, 0x11);
				graphics.drawString("否", 0, screenHeight, 36);
				graphics.drawString("是", screenWidth, screenHeight, 40);
				break;
			case 103:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("是否存储关卡？", screenWidth >> 1, screenHeight >> 1, 0x11);
				graphics.drawString("是", 0, screenHeight, 36);
				graphics.drawString("否", screenWidth, screenHeight, 40);
		}

	}

	/**
	 * Draws the clipW by clipH region of image that starts at (offsetX, offsetY) onto screen (x,
	 * y). It clips to the target and shifts the whole image back, then resets the clip to the full
	 * screen.
	 */
	private static void drawClippedImage(int x, int y, int offsetX, int offsetY, int clipW, int clipH, Image image, Graphics graphics) {
		graphics.setClip(x, y, clipW, clipH);
		graphics.drawImage(image, x - offsetX, y - offsetY, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Gives white text a one-pixel black outline by drawing the string four times, each copy
	 * shifted one pixel, before the white copy.
	 */
	private static void drawOutlinedText(String s, int x, int y, int anchor, Graphics graphics) {
		graphics.setColor(0);
		graphics.drawString(s, x - 1, y, anchor);
		graphics.drawString(s, x + 1, y, anchor);
		graphics.drawString(s, x, y - 1, anchor);
		graphics.drawString(s, x, y + 1, anchor);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(s, x, y, anchor);
	}

	/**
	 * Uses the same outline method in two fixed colours, always centred horizontally from the top.
	 */
	private static void drawShadowText(String s, int x, int y, int anchor, Graphics graphics) {
		graphics.setColor(0x0FE1E9);
		graphics.drawString(s, x - 1, y, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString(s, x + 1, y, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString(s, x, y - 1, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString(s, x, y + 1, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xE70D69);
		graphics.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Fills the area black and draws a double white frame with a 10 px square in each corner.
	 */
	private static void drawPanel(int x, int y, int w, int h, Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, w, h);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(0, 0, w - 1, h - 1);
		graphics.drawRect(4, 4, w - 8 - 1, h - 8 - 1);
		graphics.drawRect(0, 0, 9, 9);
		graphics.drawRect(0, h + 0 - 10, 9, 9);
		graphics.drawRect(w + 0 - 10, 0, 9, 9);
		graphics.drawRect(w + 0 - 10, h + 0 - 10, 9, 9);
	}

	/**
	 * Draws value as one or two 3 by 5 digits from the strip, clipping to each digit cell and
	 * shifting the strip left 3 px per digit value; two digits sit 1 px apart. For example, 27
	 * draws 2 at x and 7 at x + 4.
	 */
	private static void drawDigits(int x, int y, int offsetX, int offsetY, int value, Image image, Graphics graphics) {
		if (value < 10) {
			graphics.setClip(x, y, 3, 5);
			graphics.drawImage(image, x - value * 3, y, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			graphics.setClip(x, y, 3, 5);
			graphics.drawImage(image, x - value / 10 * 3, y, 0);
			graphics.setClip(x + 3 + 1, y, 3, 5);
			graphics.drawImage(image, x + 3 + 1 - value % 10 * 3, y, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

	}

	/**
	 * Paints the play screen according to levelPhase: the intro text, the scrolling level with its
	 * HUD, or the ending.
	 */
	private void drawGame(Graphics g) {
		if (levelPhase == 0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, 0, 0, 0);
			}

			g.setColor(0xFFFFFF);
			if (levelNumber < 4) {
				g.drawString("第 " + levelNumber + " 关", screenWidth / 2, screenHeight / 2 - 20, 0x11);
				g.setColor(0xff0000);
				g.drawString("切记：", screenWidth / 2, screenHeight / 2 - 20 + 1 * font.getHeight(), 0x11);
				g.drawString("必须消灭所有敌人", screenWidth / 2, screenHeight / 2 - 20 + 2 * font.getHeight(), 0x11);
				g.drawString("才能过关", screenWidth / 2, screenHeight / 2 - 20 + 3 * font.getHeight(), 0x11);
			}
		} else if (levelPhase == 10 || levelPhase == 20) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (levelNumber == 1) {
				if (stage.backgroundLayer != null) {
					// The background is drawn twice, one screen apart, so the seam is covered as
					// backgroundX shifts.
					g.drawImage(stage.backgroundLayer, stage.backgroundX, 0, 20);
					g.drawImage(stage.backgroundLayer, stage.backgroundX + screenWidth, 0, 20);
				}
			} else if (levelNumber == 2) {
				if (stage.background != null) {
					g.drawImage(stage.background, stage.backgroundX, 0, 20);
					g.drawImage(stage.background, stage.backgroundX + screenWidth, 0, 20);
				}
			} else if (levelNumber == 3) {
				if (stage.background != null) {
					g.drawImage(stage.background, stage.backgroundX, 0, 20);
					g.drawImage(stage.background, stage.backgroundX + screenWidth, 0, 20);
				}
			}

			if (levelNumber != 3) {
				stage.paint(g);
			}

			if (levelNumber == 3) {
				stage.paint(g);
			}

			// The hazard shows its countdown as a single digit, (count - 8) / 10, so 68 shows 6
			// and 18 shows 1. From 8 down it plays dieImage burst frames, advancing 20 px every
			// two counts.
			if (!item.collected) {
				if (item.value == 2) {
					if (item.count > 8) {
						item.paint(g);
						drawDigits(item.getX() + 7, item.getY() + 5, 3, 5, (item.count - 8) / 10, numberImage, g);
					} else {
						drawClippedImage(item.getX() - 2, item.getY() - 10, 20 * ((8 - item.count) / 2), 0, 20, 18, dieImage, g);
					}
				} else {
					item.paint(g);
				}
			}

			int i;
			// Boxes are drawn first so other monsters overlap them. A dead box plays frames from
			// its own sheet: (6 - deathTimer) / 3 + 1 gives frame 1 for timers 6 to 4 and frame 2
			// for timers 3 to 1.
			for (i = 0; i < enemies.length; ++i) {
				if (enemies[i].onScreen) {
					if (enemies[i].type <= 2) {
						enemies[i].paint(g);
					}
				} else if (enemies[i].type <= 2) {
					if (enemies[i].deathTimer > 0) {
						if (enemies[i].dead) {
							enemies[i].setFrame((6 - enemies[i].deathTimer) / 3 + 1);
							enemies[i].paint(g);
						}
					}
				}
			}

			// The boss is not drawn during the first 6 frames of its attack unless it is hurt, and
			// it appears again beside the player. Dying monsters other than boxes use dieImage
			// frames 20 px apart, one frame per two timer steps, except type 13, which uses its
			// own sheet.
			for (i = 0; i < enemies.length; ++i) {
				if (enemies[i].onScreen) {
					if (enemies[i].type > 2) {
						if (enemies[i].hurt) {
							enemies[i].paint(g);
						} else if (enemies[i].type != 16) {
							enemies[i].paint(g);
						} else if (enemies[i].state != 1) {
							enemies[i].paint(g);
						} else if (enemies[i].timer >= 6) {
							enemies[i].paint(g);
						}
					}
				} else if (enemies[i].type > 2) {
					if (enemies[i].deathTimer > 0) {
						if (enemies[i].dead) {
							if (enemies[i].type == 13) {
								enemies[i].setFrame((8 - enemies[i].deathTimer) / 3 + 1);
								enemies[i].paint(g);
							} else {
								drawClippedImage(enemies[i].getX() + 20, enemies[i].getY(), 20 * ((8 - enemies[i].deathTimer) / 2), 0, 20, 18, dieImage, g);
							}
						}
					}
				}
			}

			for (i = 0; i < shots.length; ++i) {
				if (!shots[i].active) {
					shots[i].paint(g);
				}
			}

			// Special-move effect: all three images are drawn while ultimateStep is 0, fewer as it
			// rises, and image 0 alone at step 5.
			if (player.ultimate) {
				if (player.ultimateStep <= 0) {
					g.drawImage(dieEffectImages[0], player.getX() - 15, player.getY() - 30, 20);
				}

				if (player.ultimateStep < 2) {
					g.drawImage(dieEffectImages[1], player.getX(), player.getY() - 20, 20);
				}

				if (player.ultimateStep < 3) {
					g.drawImage(dieEffectImages[2], player.getX(), player.getY() - 20, 20);
				}

				if (player.ultimateStep < 4) {
					g.drawImage(dieEffectImages[0], player.getX() - 15, player.getY() - 30, 20);
				}

				if (player.ultimateStep < 5) {
					g.drawImage(dieEffectImages[2], player.getX(), player.getY() - 20, 20);
				}

				if (player.ultimateStep < 6) {
					g.drawImage(dieEffectImages[0], player.getX() - 15, player.getY() - 30, 20);
				}
			}

			// A hurt player blinks, drawn on two frames out of every four.
			if (!player.hurt || tick % 4 < 2) {
				player.paint(g);
			}

			if (!bullet.active) {
				bullet.paint(g);
			}

			if (!enemyShots[0].active) {
				enemyShots[0].paint(g);
			}

			if (levelNumber == 3 && !bossShot.active) {
				bossShot.paint(g);
			}

			// The HUD is drawn last with the clip reset. The health bar is 1 px per health point,
			// and the gauge is one 5 px block per 10 points, so a full 200 shows 20 blocks that
			// blink.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(headImage, 1, 1, 20);
			g.drawImage(weaponImage, screenWidth - 40, 1, 20);
			drawDigits(screenWidth - 20, 4, 3, 5, player.ammo, numberImage, g);
			g.setColor(200, 200, 200);

			for (i = 0; i < 20; ++i) {
				g.drawRect(25, 3, 94, 5);
				g.drawRect(25, 13, 94, 5);
			}

			g.setColor(230, 30, 80);
			g.fillRect(19, 4, player.health * 100 / 100, 4);
			g.setColor(30, 148, 255);
			if (player.specialGauge == 200) {
				if (tick % 4 < 2) {
					for (i = 0; i < player.specialGauge / 10; ++i) {
						g.fillRect(19 + i * 5, 14, 5, 4);
					}
				}
			} else {
				for (i = 0; i < player.specialGauge / 10; ++i) {
					g.fillRect(19 + i * 5, 14, 5, 4);
				}
			}

			g.drawImage(bloodImage, 19, 1, 20);
			g.drawImage(bloodBarIcon, 19, 11, 20);
			// The failure and clear messages are drawn over backgroundImage.
			if (player.falling == 1) {
				if (backgroundImage != null) {
					g.drawImage(backgroundImage, 0, 0, 0);
				}

				drawShadowText("游戏失败", screenWidth / 2, screenHeight / 2 - 20, 0x11, g);
			}

			// Like update, this returns to phase 10 while any monster that is not a box is still
			// alive.
			if (levelPhase == 20) {
				if (!allEnemiesDead()) {
					levelPhase = 10;
					return;
				}

				if (levelNumber < 4) {
					if (backgroundImage != null) {
						g.drawImage(backgroundImage, 0, 0, 0);
					}

					drawShadowText("恭喜过关", screenWidth / 2, screenHeight / 2 - 20, 0x11, g);
				}
			}
		} else if (levelPhase == 30) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, 0, 0, 0);
			}

			g.setColor(0xFFFFFF);
			g.drawString("恭喜通关", screenWidth / 2, screenHeight / 2 - 60, 0x11);
			g.drawString("谢谢参与游戏", screenWidth / 2, screenHeight / 2 - 30, 0x11);
		}
	}

	/**
	 * Input is dropped during the intro, level-clear and ending phases so that presses there do
	 * not carry into play. The negative codes are handset key codes.
	 */
	public final void keyPressed(int keyCode) {
		if (state == 5) {
			if (levelPhase == 0 || levelPhase == 20 || levelPhase == 30) {
				return;
			}
		}

		// Index 0 records that some key is down.
		keyState[0] = true;
		switch(keyCode) {
			case -1:
			case KEY_NUM2:
				keyState[1] = true;
				break;
			case -2:
			case KEY_NUM8:
				keyState[2] = true;
				break;
			case -3:
			case KEY_NUM4:
				keyState[3] = true;
				break;
			case -4:
			case KEY_NUM6:
				keyState[4] = true;
				break;
			case -5:
			case 20:
			case KEY_NUM5:
				keyState[5] = true;
				break;
			case -6:
			case -21:
			case 21:
				keyState[6] = true;
				break;
			case -7:
			case -22:
			case 22:
				keyState[7] = true;
				break;
			case KEY_NUM0:
				keyState[8] = true;
				break;
			// Keys 1 and 3 set up together with left or right, which play reads as a sideways
			// leap.
			case KEY_NUM1:
				keyState[3] = true;
				keyState[1] = true;
				break;
			case KEY_NUM3:
				keyState[4] = true;
				keyState[1] = true;
				break;
			case KEY_POUND:
				keyState[9] = true;
		}

	}

	/**
	 * Clears the matching flags. keyState[0] is cleared by any release even if another key is
	 * still held, and releasing 1 or 3 clears up even while 2 is held.
	 */
	public final void keyReleased(int keyCode) {
		keyState[0] = false;
		switch (keyCode) {
			case -1:
			case KEY_NUM2:
				keyState[1] = false;
				return;
			case -2:
			case KEY_NUM8:
				keyState[2] = false;
				return;
			case -3:
			case KEY_NUM4:
				keyState[3] = false;
				return;
			case -4:
			case KEY_NUM6:
				keyState[4] = false;
				return;
			case -5:
			case 20:
			case KEY_NUM5:
				keyState[5] = false;
				return;
			case -6:
			case -21:
			case 21:
				keyState[6] = false;
				return;
			case -7:
			case -22:
			case 22:
				keyState[7] = false;
				return;
			case KEY_NUM0:
				keyState[8] = false;
				return;
			case KEY_NUM1:
				keyState[3] = false;
				keyState[1] = false;
				return;
			case KEY_NUM3:
				keyState[4] = false;
				keyState[1] = false;
				return;
			case KEY_POUND:
				keyState[9] = false;
		}
	}

	/**
	 * Clears every flag, including those of keys still held down, so a held key acts again only
	 * after a new press.
	 */
	private void clearKeys() {
		for (int i = 0; i < keyState.length; i++) {
			keyState[i] = false;
		}

	}

	/**
	 * Cancels any pending exit when the canvas is shown again.
	 */
	public final void showNotify() {
		exitRequested = false;
	}

	/**
	 * On hiding, pauses into state 99, keeps the current state and closes the music; states 7 and
	 * 16 also set exitRequested, which the run loop acts on. If the game is already paused,
	 * savedState is left alone, so resuming returns to the earlier state and not to the pause
	 * screen.
	 */
	public final synchronized void hideNotify() {
		if (state != 16 && state != 7) {
			exitRequested = false;
		} else {
			exitRequested = true;
		}

		if (state != 99) {
			savedState = state;
			state = 99;
			stopMusic();
		}
	}

	/**
	 * Reads record 1 of HXSG: byte 0 is the level and byte 1 is the hasSave flag (1 for true). A
	 * missing store or any other RecordStoreException leaves levelNumber at 0. The store is opened
	 * without create, so this call never makes a new one.
	 */
	private void loadSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("HXSG", false);
			byte[] data = store.getRecord(1);
			levelNumber = data[0];
			if (data[1] == 1) {
				hasSave = true;
			} else {
				hasSave = false;
			}

			store.closeRecordStore();
		} catch (RecordStoreException e1) {
			levelNumber = 0;
		}

	}
}
