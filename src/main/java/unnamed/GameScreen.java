/*
 * Runs the game's top-level screen state machine. update advances per-state timers, render draws
 * the current state, and onKeyPressed routes keys. setNextState only records a transition;
 * enterPendingState applies it, zeroes tick and phase and loads what the new state needs. A modal
 * dialog built with startDialog, appendText and appendNumber overlays every state, and while it is
 * open update does nothing and keys go to onDialogAction or onDialogBack. initGame reads the
 * packed resource "/x" through the shared static resourceStream, and saveGame and loadGame mirror
 * each other key by key.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
  private byte[] aboutLines;
  public Font font;
  private Image titleImage;
  private Image scrollImage;
  /**
   * Current state id, which is -1 until the first pending state is applied. Both update and render
   * switch on it, and states 60, 61 and 62 followed by 0 form the startup sequence.
   */
  public int state;
  /**
   * Requested state, or -1 when none. enterPendingState consumes it, so several setNextState calls
   * before it runs keep only the last one.
   */
  public int nextState;
  /**
   * tick and phase are per-state counters that enterPendingState zeroes on every transition. Their
   * meaning depends on the state: for example, tick drives the blink in state 0 and the arc sweep
   * in state 5.
   */
  public int tick;
  public int phase;
  private int menuIndex;
  public int loadState;
  public GameCanvas app;
  private int pageIndex;
  private int pageCount;
  private int linesPerPage;
  private int lineCount;
  /**
   * Seeded from the clock, so randomInt gives a different sequence on each run.
   */
  public static Random random = new Random(System.currentTimeMillis());
  /**
   * Shared by the static loaders. It holds the one open resource stream, or null after
   * closeStream, so only one resource can be read through it at a time.
   */
  public static DataInputStream resourceStream;
  /**
   * Entry offsets from the "/x" header, measured from the end of that header; seekTo adds the
   * header size to them.
   */
  private static int[] offsets;
  private static int offsetCount;
  private String aboutText;
  private String menuText;
  public SoundPlayer attackSound;
  public SoundPlayer tuneSound;
  private Image menuBackground;
  private DirectGraphics directGraphics;
  private int[] polyX;
  private int[] polyY;
  public TileMap mapLayer;
  public TileMap tileLayer;
  public TileMap borderLayer;
  public MapView worldRenderer;
  public LevelData worldData;
  public MapScreen mapScreen;
  public Hero playerState;
  public Hero enemyState;
  public BattleScreen battleScreen;
  public boolean dialogOpen;
  public int dialogId;
  public int dialogTimer;
  public int firstRow;
  public int leftButton;
  public int rightButton;
  public int rowCount;
  private StringBuffer textBuffer;
  /**
   * Lengths of the appended text segments, one 4-bit nibble per segment, with the first segment in
   * the lowest nibble.
   */
  private int segmentLengths;
  private int segmentIndex;
  /**
   * cellMasks and cellValues hold one entry per dialog row, 44 rows read by loadTables. The mask
   * packs the row's fixed-run lengths, and the value is where that row's fixed text starts.
   */
  private short[] cellMasks;
  private short[] cellValues;
  /**
   * Dialog frame width in 16 px tiles, recomputed from the widest row each time drawTextPanel
   * runs.
   */
  private int panelWidth;
  /**
   * Character count of each text line, used as the substring length. A zero entry is a blank line
   * that still takes 14 px.
   */
  private byte[] lineWidths;
  private String text;
  /**
   * y of the first text line. drawScrollText only draws lines whose y lies between minScroll and
   * maxScroll.
   */
  private int scrollPos;
  private int minScroll;
  private int maxScroll;
  /**
   * Set by drawScrollText. It is true when the last draw put no line on screen, which is what ends
   * the scrolling states 17 and 18.
   */
  private boolean textDone;
  /**
   * Bit flags set by dialogs 17 to 20 and saved with the game. Bit 0 stops dialog 4 from chaining
   * into the hint dialogs again.
   */
  public int hintFlags;

  public GameScreen(GameCanvas app) {
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.nextState = -1;
    this.aboutLines = new byte[]{7, 1, 7, 7, 10, 1, 15, 16};
    this.aboutText = "魔界之王者再临 版本：V1.0中国大陆地区由示例游戏公司独家发行 (C) GAMECO 2004"
        + "Power by DEVTEAM";
    this.dialogOpen = false;
    // Five menu labels of exactly four characters each; drawMenuList cuts them out at index times
    // 4.
    this.menuText = "新的开始继续征程游戏说明关  于退出游戏";
    this.linesPerPage = 7;
    this.textBuffer = new StringBuffer();
    this.polyX = new int[4];
    this.polyY = new int[4];
    this.text = "";
    // scrollPos, minScroll and maxScroll get their working values in enterPendingState before any
    // scrolling state draws.
    this.scrollPos = 128;
    this.minScroll = 0;
    this.maxScroll = 128;
    this.hintFlags = 0;
    this.app = app;
    GameCanvas.startPulse();
    // Stays -1 until initGame requests state 60 and enterPendingState applies it.
    this.state = -1;
  }

  /**
   * Returns a value in the inclusive range min to max, so max must not be below min. For
   * randomInt(1, 3) the range size is 3, so a draw of 7 gives 7 % 3 + 1 = 2.
   */
  public static int randomInt(int min, int max) {
    return min == max ? min : Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  /**
   * The loads must run in this order. loadOffsets caches the table that seekTo needs. The readers
   * from Hero.readStats to Hero.readSkills, with loadTables between them, each consume the next
   * part of the same stream, starting at entry 0.
   */
  public void initGame() {
    loadOffsets("/x");
    titleImage = loadImage("/l.png");
    scrollImage = loadImage("/l2.png");
    mapScreen = new MapScreen(this);
    seekTo("/x", 0);
    worldData = new LevelData();
    mapLayer = new TileMap();
    tileLayer = new TileMap();
    tileLayer.setEmptyTile(tileLayer.emptyTile);
    borderLayer = new TileMap();
    borderLayer.setEmptyTile(tileLayer.emptyTile);
    // Shared pixel buffer on MapView, allocated before the first MapView is built.
    MapView.pixels = new short[16384];
    worldRenderer = new MapView(mapLayer);
    attackSound = new SoundPlayer(3);
    tuneSound = new SoundPlayer(4);
    Hero.readStats(resourceStream);
    Hero.readItems(resourceStream);
    loadTables(resourceStream);
    Hero.readEquips(resourceStream);
    Hero.readSkills(resourceStream);
    playerState = new Hero();
    enemyState = new Hero();
    battleScreen = new BattleScreen(this);
    // All tables have been read by now, so the shared stream is released before the startup
    // screens begin.
    closeStream();
    // Starts the startup sequence 60, 61, 62, which ends on the press-any-key screen 0.
    setNextState(60);
    loadState = -100;
  }

  /**
   * Ignores errors from close and always leaves resourceStream null, so it can be called whether
   * or not a stream is open.
   */
  public static void closeStream() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (Exception e) {
      }
    }

    resourceStream = null;
  }

  /**
   * The file starts with an unsigned count byte followed by that many 4-byte offsets. Read errors
   * are swallowed, and the stream is closed afterwards either way, so later reads must reopen the
   * file with seekTo.
   */
  public static void loadOffsets(String path) {
    try {
      resourceStream = new DataInputStream(("").getClass().
          getResourceAsStream(path));
      offsetCount = resourceStream.readUnsignedByte();
      offsets = new int[offsetCount];

      for (int index = 0; index < offsetCount; ++index) {
        offsets[index] = resourceStream.readInt();
      }
    } catch (Exception e) {
    }

    closeStream();
  }

  /**
   * Reopens the file from the start, because the stream was closed after the offsets were read.
   * With 3 offsets the header is 1 + 3 * 4 = 13 bytes, so an entry offset of 100 skips 113 bytes.
   * On any failure resourceStream ends up null.
   */
  public static void seekTo(String path, int entry) {
    closeStream();

    try {
      resourceStream = new DataInputStream(("").getClass().
          getResourceAsStream(path));
      // skip the header (count byte plus the offset table) and then to the entry
      resourceStream.skip((offsetCount << 2) + 1 + offsets[entry]);
    } catch (Exception e) {
      closeStream();
    }

  }

  /**
   * Returns null instead of throwing when the image can't be created.
   */
  public static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Select is -6 or the 5 key (53). The 8 and 2 keys (56 and 50), along with -2 and -1, move down
   * and up. The index is clamped to 0 to 4 and does not wrap.
   */
  private void onMenuKey(int key) {
    switch (key) {
      case -6:
      case 53:
        switch (menuIndex) {
          case 0:
            // New game resets the data and goes to state 17, the scrolling "/b" text, which moves
            // on to state 16 when it finishes.
            resetGame();
            setNextState(17);
            break;
          case 1:
            // A zero byte under this key means no save exists, so dialog 13 opens and the state
            // stays on the menu.
            if (app.readByte(268500992) == 0) {
              startDialog(13);
              return;
            }

            // loadGame restores everything before state 16 is requested; the check above has
            // already ensured a save exists.
            this.loadGame();
            setNextState(16);
            break;
          case 2:
            setNextState(4);
            break;
          case 3:
            setNextState(3);
            break;
          case 4:
            app.stop();
        }
        break;
      case -2:
      case 56:
        ++menuIndex;
        if (menuIndex > 4) {
          menuIndex = 4;
        }
        break;
      case -1:
      case 50:
        --menuIndex;
        if (menuIndex < 0) {
          menuIndex = 0;
        }
        break;
    }

  }

  /**
   * An open dialog takes every key, so state handlers never see keys while it is shown. Only -7
   * and the select keys do anything then.
   */
  public void onKeyPressed(int key) {
    if (dialogOpen) {
      switch (key) {
        case -7:
          onDialogBack();
          break;
        case -6:
        case 53:
          onDialogAction();
      }
    } else {
      switch (state) {
        case 0:
          // Any key other than 268435455 leaves the title screen for the menu.
          if (key != 268435455) {
            GameCanvas.startPulse();
            setNextState(1);
          }
          break;
        case 1:
          onMenuKey(key);
          break;
        case 3:
          switch (key) {
            case -7:
              setNextState(1);
            default:
          }
          break;
        case 4:
          this.onPageKey(key);
          break;
        case 6:
          battleScreen.handleKey(key);
          break;
        case 16:
          mapScreen.handleKey(key);
          break;
        case 17:
          if (key == -7) {
            setNextState(16);
          }
          break;
        case 18:
          // The ending can only be left once its text has fully scrolled past.
          if (textDone && key == -7) {
            setNextState(1);
          }
          break;
        case 19:
          if (key == -7) {
            setNextState(1);
          }
      }
    }

  }

  /**
   * Does nothing while a dialog is open, which freezes all timers and screen updates until it
   * closes.
   */
  public void update() {
    if (dialogOpen) {
      return;
    }

    switch (state) {
      case 0:
        // tick cycles 0 to 7, and render draws the prompt only while tick is below 4, so the
        // prompt blinks with a period of 8 frames.
        ++tick;
        tick &= 7;
        break;
      case 5:
        // Battle transition: tick rises to 18 and then falls back to 0. render sweeps each arc by
        // tick * 20 degrees, so at 18 the two arcs reach 360 degrees and cover the screen before
        // shrinking to uncover the battle.
        if (phase == 0) {
          ++tick;
          if (tick >= 18) {
            phase = 1;
          }
        } else {
          --tick;
          if (tick == 0) {
            setNextState(6);
          }
        }
        break;
      case 6:
        battleScreen.update();
        break;
      case 16:
        mapScreen.update();
        break;
      case 17:
        // Text scrolls up 1 px per frame. Once drawScrollText reports no line left in the window,
        // the map state 16 follows.
        --scrollPos;
        if (textDone) {
          setNextState(16);
        }
        break;
      case 18:
        --scrollPos;
        break;
      case 19:
        --scrollPos;
        break;
      case 60:
        // The title image stays alone for 21 frames before the slide-in.
        ++tick;
        if (tick > 20) {
          setNextState(61);
        }
        break;
      case 61:
        // Phase 0 runs 6 frames while render moves the scroll image 26 px per tick. Phase 1 then
        // runs another 6 frames before state 62.
        if (phase == 0) {
          ++tick;
          if (tick > 5) {
            phase = 1;
            tick = 0;
          }
        } else {
          ++tick;
          if (tick > 5) {
            setNextState(62);
          }
        }
        break;
      case 62:
        // Holds the final title frame for 20 frames, then shows the title screen 0.
        ++phase;
        if (phase == 20) {
          setNextState(0);
        }
    }

  }

  /**
   * Applies a state requested with setNextState. tick and phase are zeroed before the per-state
   * setup, so each state starts its counters from 0.
   */
  public void enterPendingState() {
    if (nextState < 0) {
      return;
    }
    state = nextState;
    nextState = -1;
    tick = 0;
    phase = 0;
    switch (state) {
      case 0:
        // The startup images are dropped once the title screen is reached, and the menu background
        // is loaded only the first time.
        titleImage = null;
        scrollImage = null;
        if (menuBackground == null) {
          menuBackground = loadImage("/c.png");
        }

        GameCanvas.startBlink(50L);
        tuneSound.playLooped();
        break;
      // The help text "/h" is loaded when the menu is entered, so state 4 depends on passing
      // through state 1 first. scrollPos is reset here, not when the pages open. Each page holds
      // linesPerPage lines, so 16 lines in 7-line pages give 3 pages, and the visible window ends
      // 10 + 98 px down.
      case 1:
        // The title background is released when the menu opens.
        menuBackground = null;
        menuIndex = 0;
        SoundPlayer.stopPlaying();
        loadText("/h");
        scrollPos = 11;
        minScroll = 11;
        maxScroll = 10 + linesPerPage * 14;
        pageCount = lineCount / linesPerPage;
        if (lineCount % linesPerPage != 0) {
          ++pageCount;
        }
        break;
      case 4:
        pageIndex = 0;
        break;
      case 16:
        mapScreen.resetPath();
        break;
      case 17:
        loadText("/b");
        // Text starts at the bottom edge and scrolls up through a window the full screen height.
        scrollPos = GameCanvas.screenHeight;
        minScroll = 0;
        maxScroll = GameCanvas.screenHeight;
        break;
      case 18:
        loadText("/e");
        scrollPos = GameCanvas.screenHeight;
        minScroll = 0;
        maxScroll = GameCanvas.screenHeight;
        break;
    }
  }

  public void setNextState(int state) {
    nextState = state;
  }

  /**
   * Fills a rectangle through DirectGraphics, whose colors are ARGB, so the negative constants in
   * render draw translucent black bands. directGraphics is only set inside render, so this must be
   * called while rendering. The right edge is x + width - 1, while the bottom edge is y + height.
   */
  public void fillQuad(int x, int y, int width, int height, int color) {
    polyX[0] = x;
    polyX[1] = x + width - 1;
    polyX[2] = x + width - 1;
    polyX[3] = x;
    polyY[0] = y;
    polyY[1] = y;
    polyY[2] = y + height;
    polyY[3] = y + height;
    directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, color);
  }

  /**
   * aboutLines gives the character count of each of the 8 lines. The counts total 64, so aboutText
   * must hold at least that many characters.
   */
  private void drawAbout(Graphics graphics) {
    // The frame is 8 by 8 tiles of 16 px, and the lines are 13 px apart, starting at y 10.
    drawFrame(graphics, 0, 0, 8, 8);
    graphics.setColor(8346656);
    int y = 10;
    int offset = 0;

    for (int line = 0; line < 8; ++line) {
      graphics.drawSubstring(aboutText, offset, aboutLines[line], 5, y, 20);
      y += 13;
      offset += aboutLines[line];
    }

    drawDialogButtons(graphics, 2, 8346656);
  }

  private void fillBackground(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  /**
   * The DirectGraphics wrapper is created from the first Graphics passed in and reused for later
   * frames.
   */
  public void render(Graphics graphics) {
    if (directGraphics == null) {
      directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    graphics.setFont(font);
    if (dialogOpen) {
      drawTextPanel(graphics);
      // dialogTimer is 1 right after startDialog, so on that frame the panel is drawn, which
      // measures its width, and then the state's screen is drawn over it. From then on only the
      // panel is drawn each frame.
      if (dialogTimer == 0) {
        return;
      }

      dialogTimer--;
    }

    switch (state) {
      case 0:
        fillBackground(graphics, 2564889);
        graphics.drawImage(menuBackground, 0, 5, 20);
        int promptY = 80;
        // Black copies offset by 1 px in four directions under the white text give the prompt an
        // outline.
        if (tick < 4) {
          graphics.setColor(0);
          graphics.drawString("按任意键开始", (GameCanvas.screenWidth >> 1) - 1, promptY, 17);
          graphics.drawString("按任意键开始", (GameCanvas.screenWidth >> 1) + 1, promptY, 17);
          graphics.drawString("按任意键开始", GameCanvas.screenWidth >> 1, promptY + 1, 17);
          graphics.drawString("按任意键开始", GameCanvas.screenWidth >> 1, promptY - 1, 17);
          graphics.setColor(16777215);
          graphics.drawString("按任意键开始", GameCanvas.screenWidth >> 1, promptY, 17);
        }

        graphics.setColor(16777215);
        graphics.drawString("示例站", GameCanvas.screenWidth >> 1, 104, 17);
        graphics.drawString("www.portal.example", GameCanvas.screenWidth >> 1, 116, 17);
        break;
      case 1:
        fillBackground(graphics, 0);
        drawMenuList(graphics);
        break;
      case 2:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      default:
        break;
      case 3:
        drawAbout(graphics);
        break;
      case 4:
        drawPages(graphics);
        break;
      case 5:
        // The arcs are 1.5 times the screen size and centred on it, so full sweeps cover even the
        // corners. For example, a 128 px wide screen gives an arc width of 192 and x of -32.
        int arcWidth = GameCanvas.screenWidth * 3 / 2;
        int arcHeight = GameCanvas.screenHeight * 3 / 2;
        int arcX = -(arcWidth - GameCanvas.screenWidth >> 1);
        int arcY = -(arcHeight - GameCanvas.screenHeight >> 1);
        // In phase 0 the arcs grow over the old screen. In phase 1 the battle is drawn first, and
        // the shrinking arcs leave more of it visible.
        if (phase == 0) {
          graphics.fillArc(arcX, arcY, arcWidth, arcHeight, 45, tick * 20);
          graphics.fillArc(arcX, arcY, arcWidth, arcHeight, 225, tick * 20);
        } else {
          battleScreen.paint(graphics);
          graphics.fillArc(arcX, arcY, arcWidth, arcHeight, 45, tick * 20);
          graphics.fillArc(arcX, arcY, arcWidth, arcHeight, 225, tick * 20);
        }
        break;
      case 6:
        battleScreen.paint(graphics);
        break;
      case 16:
        mapScreen.paint(graphics);
        break;
      case 17:
        fillBackground(graphics, 0);
        drawScrollText(graphics, 14737632);
        // Two 6 px bands at each edge, the outer more opaque than the inner, fade the text as it
        // enters and leaves.
        fillQuad(0, 0, GameCanvas.screenWidth, 6, -805306368);
        fillQuad(0, 6, GameCanvas.screenWidth, 6, -1879048192);
        fillQuad(0, GameCanvas.screenHeight - 6, GameCanvas.screenWidth, 6, -805306368);
        fillQuad(0, GameCanvas.screenHeight - 6 - 6, GameCanvas.screenWidth, 6, -1879048192);
        drawDialogButtons(graphics, 7, 16777215);
        break;
      case 18:
        fillBackground(graphics, 0);
        drawScrollText(graphics, 14737632);
        fillQuad(0, 0, GameCanvas.screenWidth, 6, -805306368);
        fillQuad(0, 6, GameCanvas.screenWidth, 6, -1879048192);
        fillQuad(0, GameCanvas.screenHeight - 6, GameCanvas.screenWidth, 6, -805306368);
        fillQuad(0, GameCanvas.screenHeight - 6 - 6, GameCanvas.screenWidth, 6, -1879048192);
        // The end marker and button show only after all lines have scrolled away.
        if (textDone) {
          graphics.setColor(16777215);
          graphics.drawString("～  终  ～", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 32 | 1);
          drawDialogButtons(graphics, 8, 16777215);
        }
        break;
      case 19:
        drawFrame(graphics, 0, 0, 8, 8);
        graphics.setColor(0);
        graphics.drawString("我的梦想", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 4, 32 | 1);
        graphics.drawString("破灭了. . . . . .", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 2, 17);
        drawDialogButtons(graphics, 8, 7820578);
        break;
      case 60:
        fillBackground(graphics, 16777215);
        graphics.drawImage(titleImage, 5, 5, 20);
        break;
      case 61:
        fillBackground(graphics, 16777215);
        graphics.drawImage(titleImage, 5, 5, 20);
        if (phase == 0) {
          // Anchor 36 is bottom-left. Phase 0 slides the image in from the left at 26 px per tick,
          // and phase 1 moves it back 1 px per tick until its right edge reaches x 125, where
          // state 62 keeps it.
          graphics.drawImage(scrollImage, tick * 26 - scrollImage.getWidth(), GameCanvas.screenHeight, 36);
        } else {
          graphics.drawImage(scrollImage, 130 - scrollImage.getWidth() - tick, GameCanvas.screenHeight, 36);
        }
        break;
      case 62:
        fillBackground(graphics, 16777215);
        graphics.drawImage(titleImage, 5, 5, 20);
        graphics.drawImage(scrollImage, 130 - scrollImage.getWidth() - 5, GameCanvas.screenHeight, 36);
    }

  }

  /**
   * Each label is two characters, so index picks characters index * 2 and index * 2 + 1, and index
   * 0 is two spaces. The text is drawn at the bottom-left, 14 px above the bottom edge.
   */
  public void drawConfirmButton(Graphics graphics, int index, int color) {
    graphics.setColor(color);
    graphics.drawSubstring("  确定开始招募合流", index << 1, 2, 6, GameCanvas.screenHeight - 14, 20);
  }

  /**
   * Uses the same two-character label layout as drawConfirmButton, drawn right-aligned (anchor 8 |
   * 16) 6 px from the right edge. Index 2 selects characters 4 and 5.
   */
  public void drawDialogButtons(Graphics graphics, int index, int color) {
    graphics.setColor(color);
    graphics.drawSubstring("  取消返回退出离开出售招募开始结束", index << 1, 2, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 14, 8 | 16);
  }

  /**
   * Items are 14 px apart from y 30. The selected item is drawn blue (0xff) and the others black.
   */
  private void drawMenuList(Graphics graphics) {
    int top = 30;
    drawFrame(graphics, (GameCanvas.screenWidth >> 1) - 32, top - 14, 6, 4);

    for (int item = 0; item < 5; ++item) {
      graphics.setColor(0);
      if (menuIndex == item) {
        graphics.setColor(0xff);
      }

      graphics.drawSubstring(menuText, item << 2, 4, GameCanvas.screenWidth >> 1, top + 14 * item, 17);
    }

  }

  /**
   * Each arrow shows only when a previous or next page exists, and is drawn three times to give it
   * an outline. The page text comes from drawScrollText, using the window set up in state 1 and
   * the scrollPos that onPageKey moves.
   */
  private void drawPages(Graphics graphics) {
    drawFrame(graphics, 0, 0, 8, 8);
    if (pageIndex > 0) {
      graphics.setColor(8346656);
      graphics.drawString("<", 2, GameCanvas.screenHeight >> 1, 36);
      graphics.drawString("<", 4, GameCanvas.screenHeight >> 1, 36);
      graphics.setColor(0);
      graphics.drawString("<", 3, GameCanvas.screenHeight >> 1, 36);
    }

    if (pageIndex < pageCount - 1) {
      graphics.setColor(8346656);
      graphics.drawString(">", GameCanvas.screenWidth - 3, GameCanvas.screenHeight >> 1, 40);
      graphics.drawString(">", GameCanvas.screenWidth - 5, GameCanvas.screenHeight >> 1, 40);
      graphics.setColor(0);
      graphics.drawString(">", GameCanvas.screenWidth - 4, GameCanvas.screenHeight >> 1, 40);
    }

    drawScrollText(graphics, 8346656);
    graphics.drawString("(" + (pageIndex + 1) + "/" + pageCount + ")", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 14, 17);
    drawDialogButtons(graphics, 2, 8346656);
  }

  /**
   * Moving past the first or last page returns before scrollPos is changed. This keeps scrollPos
   * aligned to whole pages of linesPerPage * 14 px.
   */
  private void onPageKey(int key) {
    switch (key) {
      case -7:
        setNextState(1);
        break;
      case -4:
      case 54:
        ++pageIndex;
        if (pageIndex >= pageCount) {
          pageIndex = pageCount - 1;
          return;
        }

        scrollPos -= linesPerPage * 14;
        break;
      case -3:
      case 52:
        --pageIndex;
        if (pageIndex < 0) {
          pageIndex = 0;
          return;
        }

        scrollPos += linesPerPage * 14;
    }

  }

  /**
   * Each constant packs 3 bits per dialog id, so 64 bits hold full fields for ids 0 to 20.
   * firstRow sums the row counts of all lower ids, which gives this dialog's first row in
   * cellMasks and cellValues. If ids 0 and 1 have 1 and 2 rows, dialog 2 starts at row 3.
   */
  public void startDialog(int id) {
    // Clears the segment buffer, so any appendText or appendNumber calls for this dialog must come
    // after startDialog, not before.
    clearText();
    dialogId = id;
    // per-dialog values are packed as 3-bit fields in these constants
    leftButton = (int) (-7905747460161236407L >>> id * 3 & 7L);
    rightButton = (int) (9664200720L >>> id * 3 & 7L);
    firstRow = 0;

    for (int previous = 0; previous < id; ++previous) {
      firstRow += (int) (-3953517652271099311L >>> previous * 3 & 7L);
    }

    // rowCount comes from the same packed constant used for firstRow, read at this dialog's own
    // field.
    rowCount = (int) (-3953517652271099311L >>> id * 3 & 7L);
    panelWidth = 2;
    dialogOpen = true;
    // dialogTimer 1 makes render draw the underlying screen once more after the panel.
    dialogTimer = 1;
  }

  /**
   * Most dialogs close here. 4, 11 and 17 may open a follow-up dialog, which leaves dialogOpen
   * true. Dialog 4 chains to 17 only while bit 0 of hintFlags is clear, and 17 sets that bit, so
   * the chain is shown once.
   */
  public void onDialogAction() {
    switch (dialogId) {
      case 0:
        dialogOpen = false;
        break;
      case 1:
        dialogOpen = false;
        // Confirming dialog 1 also resets the map's path index; the back key only closes it.
        mapScreen.pathIndex = 0;
        break;
      case 2:
      case 3:
        dialogOpen = false;
        break;
      case 4:
        dialogOpen = false;
        if ( (hintFlags & 1 << 0) != 0)
          break;
        startDialog(17);
        break;
      case 5:
        dialogOpen = false;
        break;
      case 6:
        dialogOpen = false;
        setNextState(1);
        break;
      case 7:
        dialogOpen = false;
        battleScreen.endBattle(2);
        break;
      case 8:
        dialogOpen = false;
        battleScreen.endBattle(0);
        break;
      case 9:
        dialogOpen = false;
        battleScreen.endBattle(0);
        break;
      case 10:
        dialogOpen = false;
        battleScreen.endBattle(1);
        break;
      case 11:
        // Dialog 11 saves, then replaces itself with dialog 12 without closing.
        saveGame();
        startDialog(12);
        break;
      case 12:
        dialogOpen = false;
        break;
      case 13:
        dialogOpen = false;
        break;
      case 14:
      case 15:
      case 16:
        dialogOpen = false;
        // Dialogs 14, 15 and 16 hand control back to the map through finishEvent(0).
        mapScreen.finishEvent(0);
        break;
      case 17:
        hintFlags |= 1 << 0;
        startDialog(19);
        break;
      case 18:
        dialogOpen = false;
        hintFlags |= 1 << 1;
        break;
      case 19:
        dialogOpen = false;
        hintFlags |= 1 << 2;
        break;
      case 20:
        dialogOpen = false;
        hintFlags |= 1 << 3;
        break;
      case 21:
        dialogOpen = false;
        break;
    }

  }

  /**
   * Back closes only dialogs 1, 2, 3, 6, 10 and 11; every other dialog ignores -7 and must be
   * confirmed. Dialogs 6 and 11 close here without the action their confirm takes.
   */
  public void onDialogBack() {
    switch (dialogId) {
      case 1:
        dialogOpen = false;
        break;
      case 2:
      case 3:
        dialogOpen = false;
        break;
      case 6:
        dialogOpen = false;
        break;
      case 10:
        dialogOpen = false;
        break;
      case 11:
        dialogOpen = false;
        break;
      default:
        break;
    }

  }

  /**
   * Adds up the 4-bit run lengths of a row's mask, so 0x0305 gives 5 + 3 = 8 characters of fixed
   * text.
   */
  private int fixedLength(int row) {
    int parts = cellMasks[row];

    int total;
    for (total = 0; parts > 0; parts >>= 4) {
      total += parts & 15;
    }

    return total;
  }

  /**
   * Must run before a new message is built, because segments are only ever added at the next free
   * nibble.
   */
  public void clearText() {
    textBuffer.delete(0, textBuffer.length());
    segmentIndex = 0;
    segmentLengths = 0;
  }

  /**
   * Segments are recorded for drawTextPanel. A segment may hold at most 15 characters, and only
   * eight fit in the int, so call clearText before building a new message. Appending "ab" and then
   * the number 123 gives segmentLengths 0x32.
   */
  public void appendText(String value) {
    int before = textBuffer.length();
    textBuffer.append(value);
    int after = textBuffer.length();
    // each segment length is stored as a 4-bit nibble
    segmentLengths += after - before << (segmentIndex << 2);
    ++segmentIndex;
  }

  /**
   * Same bookkeeping as appendText, applied to the decimal digits of value: 123 takes 3 characters
   * and -5 takes 2.
   */
  public void appendNumber(int value) {
    int before = textBuffer.length();
    textBuffer.append(value);
    int after = textBuffer.length();
    segmentLengths += after - before << (segmentIndex << 2);
    ++segmentIndex;
  }

  /**
   * The outline is drawn at width - 1 and height - 1, so it lies on the filled area's last pixels.
   */
  public void drawBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    graphics.drawRect(x, y, width - 1, height - 1);
  }

  /**
   * Each row's mask in cellMasks holds 4-bit lengths of fixed-text runs, lowest nibble first, and
   * one textBuffer segment is inserted between each pair of consecutive runs. Fixed text starts at
   * cellValues[firstRow] and continues across rows, and buffer segments are also used up in order
   * across rows. A mask of 0x0305 draws 5 fixed characters, then the next buffer segment, then 3
   * fixed characters.
   */
  public void drawTextPanel(Graphics graphics) {
    int y = 28;
    // The frame is panelWidth tiles of 16 px wide, so starting at half the screen minus
    // panelWidth * 8 centres it. panelWidth is only updated at the end of this method, so the
    // first call after startDialog draws at the default width of 2.
    drawFrame(graphics, (GameCanvas.screenWidth >> 1) - (panelWidth << 3), y - 10, rowCount + 1, panelWidth);
    graphics.setColor(0);
    // Fixed text is cut from the long string below, starting at this row's offset and advancing
    // across all rows.
    int textPos = cellValues[firstRow];
    int lengths = segmentLengths;
    int bufferPos = 0;
    int maxWidth = 0;
    int row = firstRow;

    for (int line = 0; line < rowCount; ++line) {
      int parts = cellMasks[row];
      int textLength = fixedLength(row);
      int textWidth = font.substringWidth("捡到  。前方有敌人要前进吗？无法移动到此处无法攻击此处第  天 开始不同种族不能合流要退出游戏吗？全军覆没战斗胜利！！获得经验值！罗兰等级--！战斗胜利！！获得经验值！真的投降么？发现从前的存档要覆盖吗？记录完毕请继续游戏没有存档占领矿每天加2！获得！  获得！学会魔法！按 2468 移动按 5 确定移动左软键打开菜单按 0 查看资源体力为 0无法继续移动左软键打开菜单选择移动结束按方向键移动地图现在只能在亚瑟森林活动，随着你的前进将能到达新的区域2468 移动光标5 指令菜单3 部队状态左软键打开菜单到达 ！",
          textPos, textLength);
      int bufferLength = 0;
      int remaining = lengths;

      // Counts one buffer segment per nibble above the first and sums their lengths from the
      // segments not yet consumed, so the row can be measured and centred before drawing. A mask
      // of 0x0305 with segments of 2 and 3 characters gives a bufferLength of 2.
      for (int rest = parts >> 4; rest > 0; rest >>= 4) {
        bufferLength += remaining & 15;
        remaining >>= 4;
      }

      int bufferWidth = font.substringWidth(textBuffer.toString(), bufferPos, bufferLength);
      if (maxWidth < textWidth + bufferWidth) {
        maxWidth = textWidth + bufferWidth;
      }

      // Centres the combined fixed and buffer width on the screen.
      int x = (GameCanvas.screenWidth - (textWidth + bufferWidth) >> 1);

      for (int segment = 0; parts > 0; ++segment) {
        graphics.drawSubstring("捡到  。前方有敌人要前进吗？无法移动到此处无法攻击此处第  天 开始不同种族不能合流要退出游戏吗？全军覆没战斗胜利！！获得经验值！罗兰等级--！战斗胜利！！获得经验值！真的投降么？发现从前的存档要覆盖吗？记录完毕请继续游戏没有存档占领矿每天加2！获得！  获得！学会魔法！按 2468 移动按 5 确定移动左软键打开菜单按 0 查看资源体力为 0无法继续移动左软键打开菜单选择移动结束按方向键移动地图现在只能在亚瑟森林活动，随着你的前进将能到达新的区域2468 移动光标5 指令菜单3 部队状态左软键打开菜单到达 ！",
            textPos, parts & 15, x, y, 20);
        x += font.substringWidth("捡到  。前方有敌人要前进吗？无法移动到此处无法攻击此处第  天 开始不同种族不能合流要退出游戏吗？全军覆没战斗胜利！！获得经验值！罗兰等级--！战斗胜利！！获得经验值！真的投降么？发现从前的存档要覆盖吗？记录完毕请继续游戏没有存档占领矿每天加2！获得！  获得！学会魔法！按 2468 移动按 5 确定移动左软键打开菜单按 0 查看资源体力为 0无法继续移动左软键打开菜单选择移动结束按方向键移动地图现在只能在亚瑟森林活动，随着你的前进将能到达新的区域2468 移动光标5 指令菜单3 部队状态左软键打开菜单到达 ！",
            textPos, parts & 15);
        textPos += parts & 15;
        parts >>= 4;
        // No buffer segment follows the last fixed run, so a row with n runs uses n - 1 segments.
        if (parts == 0) {
          break;
        }

        graphics.drawSubstring(textBuffer.toString(), bufferPos, lengths & 15, x, y, 20);
        x += font.substringWidth(textBuffer.toString(), bufferPos, lengths & 15);
        bufferPos += lengths & 15;
        lengths >>= 4;
      }

      y += 14;
      ++row;
    }

    // The widest row in tiles plus 2 border tiles, applied from the next frame on. A 100 px row
    // gives 6 + 2 = 8 tiles.
    panelWidth = (maxWidth >> 4) + 2;
    // A button index of 0 means that side has no button. The left button uses the confirm labels
    // and the right button the dialog labels.
    if (leftButton > 0) {
      drawBox(graphics, 2, 112, 32, 16, 16772795, 7820578);
      drawConfirmButton(graphics, leftButton, 0);
    }

    if (rightButton > 0) {
      drawBox(graphics, 94, 112, 32, 16, 16772795, 7820578);
      drawDialogButtons(graphics, rightButton, 0);
    }

  }

  /**
   * Reads 44 rows of interleaved mask and start shorts from the current stream position; initGame
   * calls it between Hero.readItems and Hero.readEquips. A read error leaves the remaining entries
   * at 0.
   */
  private void loadTables(DataInputStream stream) {
    try {
      cellMasks = new short[44];
      cellValues = new short[44];

      for (int index = 0; index < 44; ++index) {
        cellMasks[index] = stream.readShort();
        cellValues[index] = stream.readShort();
      }
    } catch (Exception e) {
    }

  }

  /**
   * rows and cols count 16 px tiles including the corners, so an 8 by 8 frame at 0,0 puts its far
   * corners at 112. Tile 25 is mirrored into the four corners, tile 27 fills the top and bottom
   * edges and tile 26 the sides, and the fill is inset 8 px. With cols 2, no top or bottom edge
   * tiles are drawn.
   */
  public void drawFrame(Graphics graphics, int x, int y, int rows, int cols) {
    int bottom = y + (rows - 1 << 4);
    int right = x + (cols - 1 << 4);
    graphics.setColor(16772795);
    graphics.fillRect(x + 8, y + 8, right - x, bottom - y);
    borderLayer.drawBlock(graphics, x, y, 0, 25);
    borderLayer.drawBlock(graphics, right, y, DirectGraphics.FLIP_HORIZONTAL, 25);
    borderLayer.drawBlock(graphics, right, bottom, DirectGraphics.ROTATE_180, 25);
    borderLayer.drawBlock(graphics, x, bottom, DirectGraphics.FLIP_VERTICAL, 25);
    int tileX = x + 16;

    for (int col = 2; col < cols; ++col) {
      borderLayer.drawBlock(graphics, tileX, y, DirectGraphics.FLIP_VERTICAL, 27);
      borderLayer.drawBlock(graphics, tileX, bottom, 0, 27);
      tileX += 16;
    }

    int tileY = y + 16;

    for (int row = 2; row < rows; ++row) {
      borderLayer.drawBlock(graphics, right, tileY, DirectGraphics.FLIP_HORIZONTAL, 26);
      borderLayer.drawBlock(graphics, x, tileY, 0, 26);
      tileY += 16;
    }

  }

  /**
   * The header has a skipped byte, short and byte, then the line count, another skipped short and
   * the text length in bytes. Each line then has a character count and a skipped byte, and the
   * UTF-8 text follows. On a read failure the fields keep whatever was set before it.
   */
  public void loadText(String path) {
    DataInputStream stream = null;

    try {
      stream = new DataInputStream(("").getClass().getResourceAsStream(path));
      stream.readUnsignedByte();
      stream.readUnsignedShort();
      stream.readUnsignedByte();
      lineCount = stream.readByte();
      stream.readUnsignedShort();
      int textLength = stream.readUnsignedShort();
      lineWidths = new byte[lineCount];

      for (int line = 0; line < lineCount; ++line) {
        lineWidths[line] = stream.readByte();
        stream.readByte();
      }

      byte[] bytes = new byte[textLength];
      stream.readFully(bytes);
      text = new String(bytes, 0, textLength, "UTF-8");
    } catch (Exception e) {
    }

    // If opening failed, stream is still null and the close throws, which is caught here.
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  private void drawScrollText(Graphics graphics, int color) {
    graphics.setColor(color);
    int offset = 0;
    // textDone stays true only if no line is drawn during this call.
    textDone = true;
    int y = scrollPos;

    for (int line = 0; line < lineCount; ++line) {
      int length = lineWidths[line];
      if (length > 0 && y >= minScroll) {
        if (y > maxScroll) {
          return;
        }

        textDone = false;
        graphics.drawSubstring(text, offset, length, GameCanvas.screenWidth >> 1, y, 17);
      }

      offset += length;
      y += 14;
    }

  }

  /**
   * The byte 1 under the first key marks that a save exists, which the menu and loadGame check.
   * Single-byte fields such as position, level and exp are cast to byte, so they restore unchanged
   * only within -128 to 127.
   */
  public void saveGame() {
    app.writeByte((byte) 1, 268500992);
    // In the options byte, bit 0 holds vibration and bit 1 is set when the volume is not 0.
    app.writeByte( (byte) ( (GameCanvas.vibrationEnabled ? 1 : 0) + (SoundPlayer.volume == 0 ? 0 : 2)), 268500993);
    app.writeValue(MapScreen.turnCount, 536936451, 0);
    app.writeByte( (byte) hintFlags, 268500994);
    // Each array is written up to the count the storage reports for its key, so the array must
    // hold at least that many entries.
    int n = app.readCount(537133061);
    for (int i = 0; i < n; i++)
      app.writeValue(mapScreen.resources[i], 537133061, i);


    app.writeByte( (byte) playerState.classId, 268501005);
    app.writeByte( (byte) mapScreen.x, 268501010);
    app.writeByte( (byte) mapScreen.y, 268501011);
    app.writeByte( (byte) mapScreen.moveBudget, 268501012);
    app.writeByte( (byte) playerState.level, 268501006);
    app.writeByte( (byte) playerState.exp, 268501007);
    app.writeValue(playerState.mana, 536936464, 0);
    app.writeValue(Hero.unlockMask, 536936469, 0);
    n = app.readCount(268763159);
    for (int i = 0; i < n; i++) {
      app.writeValue(playerState.itemTypes[i], 268763159, i);
      app.writeValue(playerState.itemValues[i], 537198620, i);
      app.writeValue(playerState.itemBase[i], 537198630, i);
    }

    app.writeValue(mapScreen.unlockMask, 536936496, 0);
    n = app.readCount(537329714);
    for (int i = 0; i < n; i++)
      app.writeValue(mapScreen.recruits[i], 537329714, i);


    app.writeValue(playerState.pendingBonus, 1073807424, 0);
    app.writeValue(Hero.ownedMask, 1073807428, 0);
    for (int i = 0; i < worldData.flags.length; i++) {
      app.writeValue(worldData.flags[i], 269746248, i);
    }

    app.writeByte( (byte) (mapScreen.regionMask), 268501084);
    // app.saveGame is called once, after every value has been written.
    app.saveGame();
  }

  /**
   * Reads back the keys that saveGame writes. When no save exists it returns false and changes
   * nothing.
   */
  public boolean loadGame() {
    if (app.readByte(268500992) == 0) {
      return false;
    }
    byte options = app.readByte(268500993);
    GameCanvas.vibrationEnabled = (options & 0x01) == 0x01;
    // Only on or off is kept, so loading restores SoundPlayer.defaultVolume rather than the
    // earlier level.
    SoundPlayer.volume = (options & 0x02) == 0x02 ? SoundPlayer.defaultVolume : 0;
    MapScreen.turnCount = app.readValue(536936451, 0);
    hintFlags = app.readByte(268500994);
    int n = app.readCount(537133061);
    for (int i = 0; i < n; i++) {
      mapScreen.resources[i] = (short) app.readValue(537133061, i);
    }

    playerState.classId = app.readByte(268501005);
    mapScreen.x = app.readByte(268501010);
    mapScreen.y = app.readByte(268501011);
    mapScreen.moveBudget = app.readByte(268501012);
    playerState.level = app.readByte(268501006);
    playerState.exp = app.readByte(268501007);
    playerState.mana = app.readValue(536936464, 0);
    Hero.unlockMask = app.readValue(536936469, 0);

    n = app.readCount(268763159);
    for (int i = 0; i < n; i++) {
      playerState.itemTypes[i] = (byte) app.readValue(268763159, i);
      playerState.itemValues[i] = (short) app.readValue(537198620, i);
      playerState.itemBase[i] = (short) app.readValue(537198630, i);
    }

    mapScreen.unlockMask = app.readValue(536936496, 0);

    n = app.readCount(537329714);
    for (int i = 0; i < n; i++) {
      mapScreen.recruits[i] = (short) app.readValue(537329714, i);
    }

    playerState.pendingBonus = app.readValue(1073807424, 0);
    Hero.ownedMask = app.readValue(1073807428, 0);
    for (int i = 0; i < worldData.flags.length; i++) {
      worldData.flags[i] = (byte) app.readValue(269746248, i);
    }

    // Runs after the flags are restored, so the world events see the saved flags, and before the
    // region mask is read and the map is resumed.
    worldData.runEvents(worldRenderer);
    mapScreen.regionMask = app.readByte(268501084);
    mapScreen.resumeMap();
    return true;
  }

  /**
   * Starts a new game. The flags are cleared before runEvents, so events apply to a blank world,
   * and the owned and unlock masks and the player's exp and bonus are zeroed after the map starts.
   */
  public void resetGame() {
    hintFlags = 0;
    worldRenderer.setOrigin(0, 0);
    playerState.load(0);
    worldData.clearFlags();
    worldData.runEvents(worldRenderer);
    mapScreen.startNewGame();
    Hero.ownedMask = 0;
    Hero.unlockMask = 0;
    playerState.exp = 0;
    playerState.pendingBonus = 0;
  }
}
