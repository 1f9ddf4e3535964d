/*
 * A single full-screen canvas runs a whole mobile role-playing game. paint and keyPressed switch
 * first on current (logo, title, village, field, ending) and then on mode, so each screen is a
 * pair of draw and key methods working on the fields below. run repaints once per frame, then
 * queues itself again, and turn counts the frames for animations and timed actions. Character
 * stats, inventory, quest stage and skills live in plain fields that the village shops, the quest
 * dialogues and field combat all read and change. save and load copy them to and from a record
 * store in one fixed int order. Text is drawn from bitmap glyph sheets, and sprites are cut out of
 * strip images by clipping.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implementing Runnable lets the same object be the per-frame task that run passes back to
 * callSerially.
 */
public class GameCanvas extends FullCn implements Runnable {
    static final boolean isMIDP2 = true;

    /**
     * _cx and _cy, the screen centre, are taken from the canvas size here before drawing, and
     * every layout in the class is an offset from them.
     */
    protected void paint(Graphics g) {
        if (isFirst) {
            _cx = getWidth() / 2;
            _cy = getHeight() / 2;
        }

        switch (current) {
            case 0:
                drawLogo(g);
                break;
            case 1:
                drawTitle(g);
                break;
            case 2:
                drawVillage(g);
                break;
            case 3:
                drawField(g);
                break;
            case 4:
                drawEnding(g);
                break;
            case -1:
            default:
                break;
        }
    }

    /**
     * Keys go to the same screen that paint draws. The ending screen ignores keys, so it always
     * plays through until drawEnding sends current back to the title.
     */
    protected void keyPressed(int keyCode) {
        switch (current) {
            case 0:
                keyLogo(keyCode);
                break;
            case 1:
                keyTitle(keyCode);
                break;
            case 2:
                keyVillage(keyCode);
                break;
            case 3:
                keyField(keyCode);
                break;
            case 4:
                break;
        }
    }

    /**
     * Music stops whenever the canvas is hidden. Nothing here starts it again; it plays next only
     * when a later screen change calls play.
     */
    public void hideNotify() {
        SOUND.getInstance().stop();
    }

    /**
     * The order matters: loading fills imgs and maps before any paint can use them, loadOption
     * restores the stored sound and speed flags, and initOption then writes labels that match
     * those flags into the options page.
     */
    GameCanvas() {
        SOUND.getInstance();
        loading(0);
        loadOption();
        initOption();
    }

    /**
     * _cx and _cy are the screen centre. The 128 x 128 play area starts at _cx - 64, _cy - 64, and
     * most boxes are centred on this point.
     */
    int _cx = 0;
    int _cy = 0;
    boolean isFirst = true;

    /**
     * Screen selector for paint and keyPressed: 0 logo, 1 title, 2 village, 3 field, 4 ending.
     * Other values draw nothing and take no keys.
     */
    int current = 0;

    /**
     * Game loop. Each frame repaints, then queues itself again through callSerially. SPEED-SLOW
     * (isFast false) adds 100 ms per frame.
     */
    public void run() {
        if (!isFast) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        repaint();
        // callSerially runs this method again once pending repaints have been serviced, so frames
        // follow one after another without a separate thread.
        RagMerchant.dis.callSerially(this);
        // turn is the frame counter. Tests such as turn % 30, turn % 5 and turn % 3 time resting,
        // healing and the bobbing cursor with it, and the wrap at ten million keeps it from
        // overflowing.
        turn++;
        if (turn > 10000000) {
            turn = 0;
        }
    }


    /**
     * Draws one w x h cell of a sprite sheet. The clip is the destination rectangle, and the whole
     * sheet is shifted so that its point (imgx, imgy) lands on (x, y). Example: cell 2 of a
     * 19-px-wide strip drawn at x 50 uses imgx 38, so the sheet is drawn at x 12 and only columns
     * 50 to 68 show. The clip is reset to the whole canvas afterwards.
     */
    public void drawImage(Image img, int x, int y, int imgx, int imgy, int w, int h, Graphics g) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - imgx, y - imgy, 0);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Sub-state of the current screen, and its meaning depends on current: logo page, title prompt
     * or menu, village dialog or menu, or field play, status menu or message box. For this reason
     * every screen switch sets it again.
     */
    int mode = 0;
    /**
     * Every image the game uses, in fixed slots filled by loading. Draw code indexes the slots
     * directly: 4 to 7 are glyph sheets, 11 and 12 map tiles and objects, 14 to 18 player sprites,
     * 19 onward monsters in monster-number order, and 30 to 36 effects.
     */
    Image[] imgs = new Image[MAX_IMAGE];
    static final int MAX_IMAGE = 37;

    /**
     * Loads all images and the map once, at construction. System.gc between the groups gives the
     * heap a chance to reclaim memory used while decoding. A failure is only printed, so the slots
     * after the failing one, and possibly maps, stay null.
     */
    public void loading(int mode) {
        try {
            imgs[0] = Image.createImage("/widerthan.png");
            imgs[1] = Image.createImage("/ci.png");
            imgs[2] = Image.createImage("/map.png");
            imgs[3] = Image.createImage("/title.png");
            imgs[4] = Image.createImage("/words.png");
            imgs[5] = Image.createImage("/words_s.png");
            imgs[6] = Image.createImage("/number.png");
            imgs[7] = Image.createImage("/etc.png");
            imgs[8] = Image.createImage("/face.png");
            imgs[9] = Image.createImage("/fieldcursor.png");
            imgs[10] = Image.createImage("/cursors.png");
            System.gc();
            imgs[11] = Image.createImage("/tile.png");
            imgs[12] = Image.createImage("/object.png");
            imgs[13] = Image.createImage("/equip.png");

            imgs[14] = Image.createImage("/player_action_move_19_29.png");
            imgs[15] = Image.createImage("/player_action_etc_27_31.png");
            imgs[16] = Image.createImage("/player_atk_eff_20_25.png");
            imgs[17] = Image.createImage("/effect_sk_shout_42_27.png");
            imgs[18] = Image.createImage("/cart_24_24.png");
            System.gc();

            // The monster strips follow the monster numbers 0 to 10, which is why initMon can pick
            // a sheet as imgs[19 + monsterNo].
            imgs[19] = Image.createImage("/mon_redmushroom_9_11.png");
            imgs[20] = Image.createImage("/mon_grass_11_11.png");
            imgs[21] = Image.createImage("/mon_thief_bug_young_23_21.png");
            imgs[22] = Image.createImage("/mon_mastering_19_19.png");
            imgs[23] = Image.createImage("/mon_thief_bug_egg_9_9.png");
            imgs[24] = Image.createImage("/mon_rodafrog_30_27.png");
            imgs[25] = Image.createImage("/mon_wormtail_43_37.png");
            imgs[26] = Image.createImage("/mon_bigfoot_43_29.png");
            imgs[27] = Image.createImage("/mon_sohee_44_33.png");
            imgs[28] = Image.createImage("/mon_greatest_general_42_32.png");
            imgs[29] = Image.createImage("/mon_dragontail_38_24.png");
            System.gc();

            imgs[30] = Image.createImage("/effect_critical.png");
            imgs[31] = Image.createImage("/effect_hit_9_9.png");
            imgs[32] = Image.createImage("/effect_levelup_50_31.png");
            imgs[33] = Image.createImage("/effect_levelup_char.png");
            imgs[34] = Image.createImage("/effect_miss.png");
            imgs[35] = Image.createImage("/effect_recover_13_12.png");
            imgs[36] = Image.createImage("/effect_sk_cart_21_22.png");
            System.gc();

            // getResourceAsStream needs a Class object, here the runtime's. The leading slash
            // makes the path absolute within the application's resources.
            InputStream is = Runtime.getRuntime().getClass()
                    .getResourceAsStream("/alberta.map");
            // There are 48 x 48 cells per layer and two layers. The first 2304 bytes are the
            // ground tiles and the next 2304 the objects, as drawMap, availableMoveTile and
            // isAvailableTile index them.
            maps = new byte[48 * 48 * 2];
            // the map file stores two bytes per cell, only the first is used
            for (int i = 0; i < maps.length; i++) {
                maps[i] = (byte) is.read();
                is.read();
            }
            is.close();
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Half-width of the logo reveal band. It grows by 10 px per frame until it covers the screen.
     */
    int logo_clips = 0;

    /**
     * The logo is revealed as a vertical band growing out from the centre. Example with _cx 88:
     * the half-width goes 0, 10, ... 80, then 90, and is then pinned at 88. This clip is left in
     * place for the fill and the logo image. mode picks the page: a white background with imgs[0],
     * or a black one with imgs[1].
     */
    public void drawLogo(Graphics g) {
        g.setClip(_cx - logo_clips, 0, logo_clips << 1, getHeight());
        if (logo_clips < _cx) {
            logo_clips += 10;
        } else {
            logo_clips = _cx;
        }
        switch (mode) {
            case 0:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(imgs[0], _cx - imgs[0].getWidth() / 2, _cy
                        - imgs[0].getHeight() / 2, 0);
                break;
            case 1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(imgs[1], _cx - imgs[1].getWidth() / 2, _cy
                        - imgs[1].getHeight() / 2, 0);
                break;
        }

    }

    /**
     * Any key advances. The first press shows the second logo page and restarts the reveal. The
     * second press hands over to the title with mode 0, the blinking prompt, and starts music
     * track 0.
     */
    public void keyLogo(int keyCode) {
        switch (mode) {
            case 0:
                mode = 1;
                logo_clips = 0;
                break;
            case 1:
                mode = 0;
                current = 1;
                logo_clips = 0;
                SOUND.getInstance().play(0);
                break;
        }
    }

    /**
     * backup_time is when the prompt last toggled, and next_time is the clock reading of the
     * current frame.
     */
    long backup_time = 0;
    long next_time = 0;
    boolean isBlank = false;
    String pressAny = "PRESS ANY KEY";
    int menu_cursor = 0;
    int subtype = 0;

    /**
     * The title shows the map image centred, with the title art 30 px above centre. In mode 0 the
     * prompt is toggled whenever more than 500 ms have passed since the last toggle, so it blinks
     * about twice a second. It is centred as 13 glyphs of 6 px, that is 39 px left of _cx. mode 1
     * shows the menu page in nowMenu.
     */
    public void drawTitle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.drawImage(imgs[2], _cx - imgs[2].getWidth() / 2, _cy
                - imgs[2].getHeight() / 2, 0);

        g.drawImage(imgs[3], _cx - imgs[3].getWidth() / 2, _cy
                - imgs[3].getHeight() / 2 - 30, 0);
        switch (mode) {
            case 0:
                next_time = System.currentTimeMillis();
                if (next_time - backup_time > 500) {
                    isBlank = !isBlank;
                    backup_time = next_time;
                }
                if (isBlank)
                    drawEnglish(pressAny, _cx - pressAny.length() * 6 / 2, _cy
                            + 30, g);
                break;
            case 1:
                drawMenu(g);
                break;
        }
    }

    /**
     * The first key only opens the main menu page. All later keys go to keyMenu.
     */
    public void keyTitle(int keyCode) {
        switch (mode) {
            case 0:
                mode = 1;
                nowMenu = menus[0];
                break;
            case 1:
                keyMenu(keyCode);
                break;
        }
    }

    /**
     * Every title-menu page as a list of lines: 0 main, 1 options, 2 about, 3 the no-save notice,
     * 4 to 22 the nineteen help pages stepped through with game_tip_progress, and 23 the footer
     * that drawHelp puts under each help page. The array is static and initOption rewrites the
     * option labels in page 1.
     */
    static String[][] menus = {
            {"1.New Game", "2.Load Game", "3.Help", "4.Options", "5.About",
                    "6.Exit"}, {"1.SOUND-ON", "2.SPEED-FAST", "3.Cancel"},
            { "Ragnarok Merchant", "Published by", "Northwind Media",
                    "Developed by", "KESTREL", "Copyright(C)2005", "KESTREL.",
                    "All rights reserved." },


            {"No saved data"},
            {"Ragnarok Merchant", "is the", "mobile version", "of Ragnarok",
                    "online."},
            {"Help your", "merchant", "develop skills", "and experience",
                    "by guiding"},
            {"her through", "various quests.", "", "", ""},
            {"CONTROLS", "Use the nav key",
                    "or 2,4,6,8 to", "move the", "merchant."},
            {"Press FIRE or 5", "to Attack", "0 toggles the",
                    "Game Menu", "* for Shortcut"},

            {"TOWN INFO", "Trade shop-",
                    "Sell items here", "for zeny.", ""},
            {"Shop-", "Use zeny to", "buy items here.", "", ""},
            {"Kafra menu-", "Save, load,", "exit or change",
                    "game settings", "here."},
            {"Field-", "Come here to", "fight monsters", "and find items",
                    "for your quests."},
            {"SKILLS", "Each quest you", "complete will",
                    "reward you with", "a skill."},

            {"Assign the skill", "of your choice",
                    "to the Shortcut", "key (*) so you", "can use it easily"},
            {"in combat.", "Crazy Uproar-", "a battle cry",
                    "that damages", "nearby monsters."},
            {"Pushcart-", "lets you carry", "more items", "",
                    "Cart Revolution-"},

            {"a powerful cart", "attack that does",
                    "splash damage", "to a target and", "nearby enemies"},
            {"Overcharge-", "lets you sell", "items at the",
                    "Trade shop at", "higher prices"},
            {"ITEMS", "There are 4 kinds", "of items in",
                    "the game-", "potions,"},
            {"quest items,", "weapons and armor.",
                    "To use an item,", "press FIRE", "or '5' to-"},
            {"-drink a potion",
                    "-equip a weapon", "-equip armor", "",
                    ""},
            {"Note-",
                    "Quest items are", "special items",
                    "that cannot be", "used or equipped."},
            {"*PREV 0CANCEL #NEXT"}, };

    /**
     * Lines of the page being shown. drawMenu and drawHelp size and centre their text on its
     * length.
     */
    String[] nowMenu = null;
    int box_height = 0;

    /**
     * Rewrites the two option labels in the shared menus array to match isSound and isFast. It
     * runs after loadOption at start-up and after every toggle in keyMenu.
     */
    public void initOption() {
        // sound 설정
        if (isSound) {
            menus[1][0] = "1.SOUND-ON";
        } else {
            menus[1][0] = "1.SOUND-OFF";
        }
        // speed 설정
        if (isFast) {
            menus[1][1] = "2.SPEED-FAST";
        } else {
            menus[1][1] = "2.SPEED-SLOW";
        }
        System.gc();
    }

    /**
     * menu_cursor chooses how the page is framed: 1 the overwrite confirmation, 3 the help box, 5
     * a full blue screen for the about text, and anything else a bordered box sized to nowMenu.
     * That box is n*15 + 10 px high around _cy. With the six main items it is 100 px tall starting
     * at _cy - 50, and its first line is at _cy - 45. Each line is centred by its width of 6 px
     * per glyph.
     */
    public void drawMenu(Graphics g) {

        if (menu_cursor == 1) {
            drawUserLoad(g);
            return;
        } else if (menu_cursor == 3) {
            drawHelp(g);
            return;
        } else if (menu_cursor == 5) {
            g.setColor(0, 0, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(_cx - 50, _cy - (nowMenu.length * 15 >> 1) - 5, 100,
                    nowMenu.length * 15 + 10);
            g.setColor(0, 0, 255);
            g.fillRect(_cx - 50 + 2, _cy - (nowMenu.length * 15 >> 1) - 5 + 2,
                    100 - 4, nowMenu.length * 15 + 10 - 4);
        }
        int top = _cy - (nowMenu.length * 15 >> 1) - 5 + 5;

        for (int i = 0; i < nowMenu.length; i++) {
            drawEnglish(nowMenu[i], _cx - nowMenu[i].length() * 6 / 2, top + i
                    * 15, g);
        }

    }

    /**
     * Confirmation text shared by the title's new-game path and the kapla panel's load path.
     */
    static String[] szUserLoad = {"Previous data", "will be deleted.",
            "Continue?", "(1.OK/2.CANCEL)"};

    /**
     * Four lines of 15 px make a 70 px box starting at _cy - 35, and the text starts at _cy - 30.
     * The 1 and 2 keys it offers are handled by keyMenu (menu_cursor 1) or keyKaplaMenu
     * (kaplaCursor 5), depending on which screen shows it.
     */
    public void drawUserLoad(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.fillRect(_cx - 50, _cy - (szUserLoad.length * 15 >> 1) - 5, 100,
                szUserLoad.length * 15 + 10);
        g.setColor(0, 0, 255);
        g.fillRect(_cx - 50 + 2, _cy - (szUserLoad.length * 15 >> 1) - 5 + 2,
                100 - 4, szUserLoad.length * 15 + 10 - 4);

        for (int i = 0; i < szUserLoad.length; i++) {
            drawEnglish(szUserLoad[i], _cx - szUserLoad[i].length() * 6 / 2,
                    _cy - (szUserLoad.length * 15 >> 1) + i * 15, g);
        }

    }

    /**
     * A fixed 120 x 113 box, so every help page has the same frame whatever its line count. The
     * footer from menus[23] sits 7 px above the bottom edge. A five-line page starts at _cy - (75
     * >> 1) = _cy - 37.
     */
    public void drawHelp(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(_cx - 60, _cy - 54 - 1, 120, 113);
        g.setColor(0, 0, 255);
        g.fillRect(_cx - 60 + 2, _cy - 54, 116, 111);
        drawEnglish(menus[23][0], _cx - menus[23][0].length() * 6 / 2, _cy + 54
                - 7, g);

        int top = _cy - (nowMenu.length * 15 >> 1) - 5 + 5;

        for (int i = 0; i < nowMenu.length; i++) {
            drawEnglish(nowMenu[i], _cx - nowMenu[i].length() * 6 / 2, top + i
                    * 15, g);
        }
    }

    /**
     * Offset of the shown help page from menus[4], kept in 0..18.
     */
    int game_tip_progress = 0;

    /**
     * Dispatches on menu_cursor. It records which title page is open, not a highlighted row: 0
     * main, 1 new-game confirmation, 3 help, 4 options, 5 about.
     */
    public void keyMenu(int keyCode) {
        switch (menu_cursor) {
            case 0:
                switch (keyCode) {
                    // New Game first asks for confirmation, because starting over replaces the
                    // character in memory and the next save overwrites the stored one.
                    case KEY_NUM1:
                        nowMenu = menus[0];
                        menu_cursor = 1;
                        game_tip_progress = 0;
                        break;
                    // Load Game goes straight to the village. load fills the character from the
                    // record store, or starts a new game when nothing could be read, and
                    // setVillageMode sets current to 2 and prepares the quest dialog.
                    case KEY_NUM2:
                        menu_cursor = 1;
                        game_tip_progress = 0;
                        current++;
                        load();
                        setVillageMode();
                        break;
                    case KEY_NUM3:
                        menu_cursor = 3;
                        nowMenu = menus[4];
                        break;
                    case KEY_NUM4:
                        nowMenu = menus[1];
                        menu_cursor = 4;
                        break;
                    case KEY_NUM5:
                        nowMenu = menus[2];
                        menu_cursor = 5;
                        break;
                    case KEY_NUM6:
                        SOUND.getInstance().stop();
                        RagMerchant._this.notifyDestroyed();
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case KEY_NUM1:
                        // Confirming starts a fresh character and enters the village. There is no
                        // break, so the NUM2 steps also run and leave the title menu on its main
                        // page for the next visit to the title.
                        current++;
                        NewGame();
                        setVillageMode();
                    case KEY_NUM2:
                        nowMenu = menus[0];
                        menu_cursor = 0;
                        game_tip_progress = 0;
                        break;
                }
                break;
            case 2:
                menu_cursor = 0;
                nowMenu = menus[0];
                break;
            case 3:
                // * and # step through the help pages, clamped to 0..18 so that nowMenu stays
                // within pages 4 to 22. 0 leaves help and resets the page.
                if (keyCode == KEY_STAR) {
                    if (game_tip_progress > 0) {
                        game_tip_progress--;
                        nowMenu = menus[4 + game_tip_progress];
                    }
                } else if (keyCode == KEY_POUND) {
                    if (game_tip_progress < 18) {
                        game_tip_progress++;
                        nowMenu = menus[4 + game_tip_progress];
                    }
                } else if (keyCode == KEY_NUM0) {
                    menu_cursor = 0;
                    nowMenu = menus[0];
                    game_tip_progress = 0;
                }
                break;
            case 4:
                switch (keyCode) {
                    case KEY_NUM1:
                        // Sound is stopped before the flag is flipped. The new setting is stored
                        // at once and the label is rewritten by initOption.
                        SOUND.getInstance().stop();
                        isSound = !isSound;
                        saveOption();
                        initOption();
                        System.gc();
                        break;
                    case KEY_NUM2:
                        isFast = !isFast;
                        saveOption();
                        initOption();
                        System.gc();
                        break;
                    case KEY_NUM3:
                        menu_cursor = 0;
                        nowMenu = menus[0];
                        break;
                }
                break;
            case 5:
                nowMenu = menus[0];
                menu_cursor = 0;
                break;
            case 6:
                SOUND.getInstance().stop();
                RagMerchant._this.notifyDestroyed();
                break;
        }
    }

    /**
     * Which village panel is open: 0 the map with its four spots, 1 trade shop, 2 store, 3 kapla
     * menu. FIRE copies vill_cursor into it. For Field (spot 0), setMap moves to the field screen
     * and the value stays 0, so the map panel is what shows when the player comes back.
     */
    int vill_isSub = 0;

    String[] villMenus = {"Field", "Trade shop", "Store", "Kafra menus"};


    /**
     * The common entry to the village, from title, load, death and walking off the field. It
     * resets the village cursor and panel, always starts in mode 0 with whatever box
     * setQuestManager prepared, and starts music track 0.
     */
    void setVillageMode() {
        vill_cursor = 0;
        vill_isSub = 0;
        mode = 0;
        current = 2;
        setQuestManager();
        SOUND.getInstance().play(0);
    }

    /**
     * mode 0 draws the quest or banner box over the map, and mode 1 draws the village menu panel.
     */
    void drawVillage(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(imgs[2], _cx - imgs[2].getWidth() / 2, _cy
                - imgs[2].getHeight() / 2, 0);

        switch (mode) {
            case 0:
                questManager(g);
                break;
            case 1:
                drawVillMenu(g);
                break;
        }

    }

    /**
     * Keys follow the same mode split: dialog boxes page through keyQuest, and panels are handled
     * by keyVillMenu.
     */
    void keyVillage(int keyCode) {
        switch (mode) {
            case 0:
                keyQuest(keyCode);
                break;
            case 1:
                keyVillMenu(keyCode);
                break;
        }
    }

    /**
     * Vertical offset of the scrolling closing text. It starts at 128 and falls 2 px per frame.
     */
    int endingY = 128;
    int ending_Mode = 0;
    int endingRGB = 0;

    /**
     * Starts the ending screen from its first phase. setNextString calls it when the reward dialog
     * of quest 4 ends.
     */
    void setEnding() {
        current = 4;
        endingY = 128;
        ending_Mode = 0;
        endingRGB = 0;
    }

    /**
     * Two phases. First the lines of trigger[5] scroll up 2 px per frame, 10 px apart. Once the
     * end of the last line is above the screen (17 lines reach 170 px below the first), phase 1
     * fades in the closing string by 10 grey levels per frame, held at white above 255. When
     * endingRGB passes 400, after 41 frames, current goes back to the title.
     */
    void drawEnding(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (ending_Mode == 0) {
            endingY -= 2;
            for (int i = 0; i < trigger[5].length; i++) {
                drawEnglish(trigger[5][i], _cx - 64, _cy - 64 + endingY + i
                        * 10, g);
            }
            if (_cy - 64 + endingY + trigger[5].length * 10 < 0) {
                ending_Mode = 1;
            }
        } else {
            if (endingRGB > 255) {
                g.setColor(255, 255, 255);
            } else
                g.setColor(endingRGB, endingRGB, endingRGB);
            g.drawString("Thank you", _cx, _cy, Graphics.HCENTER
                    | Graphics.TOP);
            endingRGB += 10;
            if (endingRGB > 400) {
                current = 1;
            }
        }
    }

    /**
     * Selected village spot 0..3. It indexes villMenus and the coordinate pairs in vill_position.
     */
    int vill_cursor = 0;

    void setVillMenu() {
        vill_cursor = 0;
        vill_isSub = 0;
    }

    /**
     * x, y pairs of the cursor for each spot, relative to the map area's corner at _cx - 60, _cy -
     * 64. Spot k uses entries 2k and 2k + 1.
     */
    byte[] vill_position = {97, 97, 12, 33, 79, 14, 48, 48};

    /**
     * The cursor bobs 0 to 2 px with turn % 3. The name of the selected spot is drawn in an 18 px
     * bar along the bottom of the screen.
     */
    void drawVillCursor(Graphics g) {
        drawImage(imgs[9], _cx - 60 + vill_position[vill_cursor * 2], _cy - 64
                + vill_position[vill_cursor * 2 + 1] + turn % 3, 0, 0,
                imgs[9].getWidth(), imgs[9].getHeight(), g);

        g.setColor(255, 255, 255);
        g.fillRect(_cx - 55, getHeight() - 18, 110, 18);
        g.setColor(0, 0, 255);
        g.fillRect(_cx - 54, getHeight() - 17, 108, 16);
        drawEnglish(villMenus[vill_cursor], _cx - 50, getHeight() - 14, g);
    }

    /**
     * Cancel hint shown under shop, trade and kapla panels and the status menu.
     */
    String quit = "0-CANCEL";

    /**
     * Trade (1) and store (2) share one panel. drawStoreBase and drawStoreList tell them apart by
     * vill_cursor.
     */
    void drawVillMenu(Graphics g) {
        switch (vill_isSub) {
            case 0:
                drawVillCursor(g);
                break;
            case 1:
            case 2:
                drawStoreBase(g);
                drawQuit(g);
                break;
            case 3:
                drawKaplaMenu(g);
                drawQuit(g);
                break;
        }
    }

    /**
     * A box around the cancel hint, centred, with its bottom edge at _cy + 64. The 8 glyphs take
     * 48 px, and the box is 10 px wider than that.
     */
    void drawQuit(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(_cx - quit.length() * 6 / 2 - 5, _cy + 64 - 12, quit.length()
                * 6 + 10, 12);
        g.setColor(0, 0, 255);
        g.fillRect(_cx - quit.length() * 6 / 2 - 4, _cy + 64 - 11, quit
                .length()
                * 6 + 8, 10);
        drawEnglish(quit, _cx - quit.length() * 6 / 2, _cy + 64 - 10, g);
    }


    /**
     * Maps the digit keys to Canvas game actions, so 2, 4, 6, 8 and 5 act as directions and FIRE
     * on any keypad. 0 is returned as its own key code, which does not collide with any
     * game-action value. Any other key falls back to getGameAction, which gives 0 for a key with
     * no action.
     */
    int getNewGameAction(int keyCode) {
        int da = -1;
        switch (keyCode) {
            case KEY_NUM2:
                da = UP;
                break;
            case KEY_NUM8:
                da = DOWN;
                break;
            case KEY_NUM4:
                da = LEFT;
                break;
            case KEY_NUM6:
                da = RIGHT;
                break;
            case KEY_NUM5:
                da = FIRE;
                break;
            case KEY_NUM0:
                da = KEY_NUM0;
                break;
        }
        if (da == -1) {
            da = getGameAction(keyCode);
        }
        return da;
    }

    /**
     * LEFT and RIGHT wrap the cursor over the four spots, from 0 back to 3 and from 3 to 0. Trade
     * and store keys go to keyStoreList, and the kapla panel to keyKaplaMenu.
     */
    void keyVillMenu(int keyCode) {
        int da = getNewGameAction(keyCode);
        switch (vill_isSub) {
            case 0:
                switch (da) {
                    case LEFT:
                        vill_cursor--;
                        if (vill_cursor < 0) {
                            vill_cursor = 3;
                        }
                        break;
                    case RIGHT:
                        vill_cursor++;
                        if (vill_cursor > 3) {
                            vill_cursor = 0;
                        }
                        break;
                    case FIRE:
                        if (vill_cursor == 0) {
                            setMap();
                        }
                        vill_isSub = vill_cursor;
                        break;
                }
                break;
            case 1:
            case 2:
                keyStoreList(keyCode);
                break;
            case 3:
                keyKaplaMenu(keyCode);
                break;
        }
    }

    /**
     * Rows of the kapla panel. Entries 2 and 3 are relabelled from the flags on every draw.
     */
    String[] kaplaMenus = {"SAVE", "LOAD", "SOUND ON", "SPEED FAST",
            "GAME EXIT"};
    /**
     * Defaults that stay in force until loadOption finds a stored options record.
     */
    boolean isSound = true;
    boolean isFast = true;
    /**
     * Highlighted kapla row 0..4. The value 5 is a separate state in which the panel shows the
     * load confirmation instead.
     */
    int kaplaCursor = 0;

    /**
     * The labels are rewritten from the flags on every frame, so a toggle in keyKaplaMenu shows on
     * the next frame without any other call. Five rows of 10 px sit in a 100 x 60 box, and the
     * cursor is placed 7 px left of the centred label of its row.
     */
    void drawKaplaMenu(Graphics g) {
        if (kaplaCursor == 5) {
            drawUserLoad(g);
            return;
        }

        if (!isSound) {
            kaplaMenus[2] = "SOUND OFF";
            System.gc();
        } else {
            kaplaMenus[2] = "SOUND ON";
        }

        if (!isFast) {
            kaplaMenus[3] = "SPEED SLOW";
        } else {
            kaplaMenus[3] = "SPEED FAST";
        }
        System.gc();

        g.setColor(255, 255, 255);
        g.fillRect(_cx - 50, _cy - 30, 100, 60);
        g.setColor(0, 0, 255);
        g.fillRect(_cx - 49, _cy - 29, 98, 58);
        for (int i = 0; i < kaplaMenus.length; i++) {
            drawEnglish(kaplaMenus[i], _cx
                    - (kaplaMenus[i].length() * 6 >> 1), _cy - 25 + i * 10, g);
        }
        drawCursor(0, _cx - (kaplaMenus[kaplaCursor].length() * 6 >> 1) - 7, _cy
                - 25 + kaplaCursor * 10, g);
    }

    /**
     * In the confirmation state, 1 reloads the saved game and restarts the village, and 2 backs
     * out. The key then still goes through the menu handling below. Saving switches the village to
     * mode 0 with a Game saved box, which keyQuest and setNextString then close. 0 always closes
     * the panel.
     */
    void keyKaplaMenu(int keyCode) {
        if (kaplaCursor == 5) {
            switch (keyCode) {
                case KEY_NUM1:
                    load();
                    setVillageMode();
                    setVillMenu();
                    kaplaCursor = 0;
                    break;
                case KEY_NUM2:
                    vill_isSub = 0;
                    kaplaCursor = 0;
                    setVillMenu();
                    break;
            }
        }

        switch (getNewGameAction(keyCode)) {
            case UP:
                if (kaplaCursor > 0) {
                    kaplaCursor--;
                }
                break;
            case DOWN:
                if (kaplaCursor < kaplaMenus.length - 1) {
                    kaplaCursor++;
                }
                break;
            case FIRE:
                switch (kaplaCursor) {
                    case 0:
                        save();
                        setBoxText(save_done, -1, 5, _cx - 55, _cy - 10, 110, 20);
                        setQuestString();
                        mode = 0;
                        break;
                    case 1:
                        kaplaCursor = 5;
                        break;
                    case 2:
                        SOUND.getInstance().stop();
                        isSound = !isSound;
                        saveOption();
                        break;
                    case 3:
                        isFast = !isFast;
                        saveOption();
                        break;
                    case 4:
                        SOUND.getInstance().stop();
                        RagMerchant._this.notifyDestroyed();
                        break;
                }
                break;
        }

        if (keyCode == KEY_NUM0) {
            vill_isSub = 0;
            kaplaCursor = 0;
            setVillMenu();
        }
    }

    String[] menuString = {"Zeny", "Weight"};
    /**
     * Fixed labels, each drawn by its length: Zeny, Weight (the blanks and slash leave room for
     * the numbers drawn over them), Quantity, Info, then the effect labels chosen by item type in
     * drawStoreBase.
     */
    char[][] vill_storeString = {{'Z', 'e', 'n', 'y'},
            {'W', 'e', 'i', 'g', 'h', 't', ' ', ' ', ' ', ' ', '/'},
            {'Q', 'u', 'a', 'n', 't', 'i', 't', 'y'}, {'I', 'n', 'f', 'o'},
            {'H', 'P', ' ', '+'}, {'A', 'T', 'K', ' ', '+'},
            {'D', 'E', 'F', ' ', '+'}, {'N', 'o', ' ', 'E', 'f', 'f', 'e', 'c',
            't'}, {'S', 'P', ' ', '+'}};
    /**
     * Item numbers sold in the store: the two potions and the six equipment pieces 7 to 12. The
     * trade shop lists every item instead.
     */
    byte[] storeList = {0, 1, 7, 8, 9, 10, 11, 12};
    /**
     * storeCursor is the first visible list row and oriCursor the highlighted row within the
     * five-row window, so the selected entry is storeCursor + oriCursor. Both are reset when the
     * panel is left with 0.
     */
    int storeCursor = 0;
    int oriCursor = 0;

    /**
     * Store rows show the full price, and trade rows show half the price, which is the sale price
     * before any Overcharge bonus. The pointer is drawn just right of the selected name, on its
     * row.
     */
    void drawStoreList(int x, int y, Graphics g) {
        int now = vill_cursor == 2 ? storeList[storeCursor + oriCursor]
                : storeCursor + oriCursor;
        if (vill_cursor == 2) {
            for (int i = storeCursor; i < (storeList.length - storeCursor < 5 ? storeList.length
                    - storeCursor
                    : storeCursor + 5); i++) {
                drawEnglish(item_names[storeList[i]], x, y
                        + (i - storeCursor) * 10, g);
                drawNumber(item_value[storeList[i] * 4], x + 97, y
                        + (i - storeCursor) * 10, g, 1);
            }
        } else {
            for (int i = storeCursor; i < (item_names.length - storeCursor < 5 ? storeList.length
                    - storeCursor
                    : storeCursor + 5); i++) {
                drawEnglish(item_names[i], x, y + (i - storeCursor) * 10, g);
                drawNumber(item_value[i * 4] >> 1, x + 97, y
                        + (i - storeCursor) * 10, g, 1);
            }
        }
        drawCursor(1, x + item_names[now].length() * 6 + 2, y + oriCursor * 10
                + 2, g);
    }

    /**
     * Panel with a zeny and weight header, the list in the middle, and below it the owned count
     * and effect of the selected item. The info line reads the type and value from item_value,
     * which holds four ints per item (price, weight, type, value). Type 0 potions show HP + for
     * item 0 and SP + otherwise, type 1 No Effect, type 2 ATK + and type 3 DEF +.
     */
    void drawStoreBase(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(_cx - 51, _cy - 51, 102, 103);
        g.setColor(0, 0, 255);
        g.fillRect(_cx - 50, _cy - 50, 100, 101);
        g.setColor(255, 255, 255);
        g.drawLine(_cx - 50, _cy - 25, _cx - 50 + 100, _cy - 25);
        g.drawLine(_cx - 50, _cy + 27, _cx - 50 + 100, _cy + 27);

        for (int i = 0; i < 2; i++) {
            drawEnglish(vill_storeString[i], _cx - 48, _cy - 50 + 3 + i * 10,
                    vill_storeString[i].length, g);
        }

        // Zeny is right-aligned ending at _cx + 42, followed by one 6-px cell cut from the
        // lowercase sheet at offset 150, its 26th cell.
        drawNumber(ZENY, _cx + 42, _cy - 50 + 3, g, 1);
        drawImage(imgs[5], _cx + 42, _cy - 50 + 3, 150, 0, 6, 9, g);

        // Weight reads as current/max around the slash in the label. The current value is
        // right-aligned against the slash and the maximum is left-aligned after it.
        drawNumber(WEIGHT, _cx - 48 + 60, _cy - 50 + 13, g, 1);
        drawNumber(getMaxWeight(), _cx - 48 + 66, _cy - 50 + 13, g, 0);

        drawEnglish(vill_storeString[2], _cx - 48, _cy + 29,
                vill_storeString[2].length, g);

        drawEnglish(vill_storeString[3], _cx - 48, _cy + 39,
                vill_storeString[3].length, g);
        int num = 0;
        // The trade shop indexes item_names directly, while the store goes through storeList, so
        // num is always an item number.
        if (vill_cursor == 1) {
            num = storeCursor + oriCursor;
        } else {
            num = storeList[storeCursor + oriCursor];
        }
        drawNumber(item_have[num], _cx + 50 - 8, _cy + 29, g, 1);
        switch (item_value[num * 4 + 2]) {
            case 0:
                if (num == 0) {
                    drawEnglish(vill_storeString[4], _cx - 11, _cy + 39,
                            vill_storeString[4].length, g);
                } else {
                    drawEnglish(vill_storeString[8], _cx - 11, _cy + 39,
                            vill_storeString[4].length, g);
                }
                drawNumber(item_value[num * 4 + 3], _cx + 42, _cy + 39, g, 1);
                break;
            case 1:
                drawEnglish(vill_storeString[7], _cx - 11, _cy + 39,
                        vill_storeString[7].length, g);
                break;
            case 2:
                drawEnglish(vill_storeString[5], _cx - 11, _cy + 39,
                        vill_storeString[5].length, g);
                drawNumber(item_value[num * 4 + 3], _cx + 42, _cy + 39, g, 1);
                break;
            case 3:
                drawEnglish(vill_storeString[6], _cx - 11, _cy + 39,
                        vill_storeString[6].length, g);
                drawNumber(item_value[num * 4 + 3], _cx + 42, _cy + 39, g, 1);
                break;
        }

        drawStoreList(_cx - 48, _cy - 23, g);
    }

    /**
     * UP and DOWN scroll the five-row window: the highlight moves first, and the window shifts
     * only when the highlight is at its top or bottom row. DOWN stops at max, the last index of
     * the list in use. FIRE buys or sells one unit. After a sale or purchase initNowArm unequips
     * any gear whose count reached zero.
     */
    void keyStoreList(int keyCode) {
        int da = getNewGameAction(keyCode);
        int now = vill_cursor == 2 ? storeList[storeCursor + oriCursor]
                : storeCursor + oriCursor;
        int max = vill_cursor == 2 ? storeList.length - 1 : item_names.length - 1;
        switch (da) {
            case UP:
                if (oriCursor == 0) {
                    if (storeCursor != 0) {
                        storeCursor--;
                    }
                } else
                    oriCursor--;
                // Scrolling returns here, so it skips both the 0-key check and initNowArm.
                return;
            case DOWN:
                if (storeCursor + oriCursor != max) {
                    if (oriCursor == 4) {
                        storeCursor++;
                    } else
                        oriCursor++;
                }
                return;
            case FIRE:
                if (vill_cursor == 2) {
                    // A purchase needs enough zeny and room under the weight limit for one more
                    // unit. When either is missing, the key does nothing and no message is shown.
                    if (ZENY >= item_value[now * 4]
                            && WEIGHT + item_value[now * 4 + 1] <= getMaxWeight()) {
                        item_have[now]++;
                        ZENY -= item_value[now * 4];
                        createWeight();
                    }
                } else {
                    if (item_have[now] > 0) {
                        item_have[now]--;
                        // The sale price is half the list price plus the Overcharge percentage of
                        // that half. Example: a Club lists at 1000, so it sells for 500. With
                        // Overcharge at level 1 (result 7) the bonus is 500 * 7 / 100 = 35, giving
                        // 535.
                        int bonus = 0;
                        if (SKILLS[3] != -1)
                            bonus = (item_value[now * 4] / 2) * getSkillValue(3, false) /
                                    100;
                        ZENY += (item_value[now * 4] / 2) + bonus;
                        createWeight();
                    }
                }
                break;
        }
        // 0 leaves the panel and resets the scroll, so the next visit starts at the top of the
        // list.
        if (keyCode == KEY_NUM0) {
            oriCursor = 0;
            storeCursor = 0;
            setVillMenu();
        }

        initNowArm();
    }

    /**
     * Runs after every trade, so a weapon or armor sold down to zero no longer counts in
     * getAtkMin, getAtkMax or getDef.
     */
    void initNowArm() {
        // nowArm holds the item index plus one, 0 means nothing equipped
        for (int i = 0; i < nowArm.length; i++) {
            if (nowArm[i] != 0) {
                if (item_have[nowArm[i] - 1] <= 0) {
                    nowArm[i] = 0;
                }
            }
        }
    }

    /**
     * Index of the dialog line shown from quest_Str.
     */
    int triggerNo = 0;

    /**
     * Full text of the current box. nextOffset is how far setQuestString has paged through it.
     */
    char[] triggerText = null;
    /**
     * One page of the box as rows of glyphs. A row that ends early has '\n' after its last glyph.
     */
    char[][] quest_buf = null;
    int nextOffset = 0;
    /**
     * Portrait cell in the face sheet, -1 for none. Face 4 is drawn on the left of the box and the
     * others on the right. setNextString alternates speakers by checking whether it equals 4.
     */
    int face = 0;
    int x;
    int y;
    int w;
    int h;
    /**
     * x, y, w and h are the box rectangle. step is its opening countdown, and the text is drawn
     * only once it reaches 0.
     */
    int step;
    int boxStep = 0;

    /**
     * Prepares a box but does not fill it. Callers follow with setQuestString to produce the first
     * page. The page size follows the box: (h - 4) / 10 rows of (w - 10) / 6 glyphs. So 110 x 40
     * gives 3 rows of 16, and 110 x 20 or 100 x 16 a single row of 16 or 15.
     */
    void setBoxText(String str, int face, int step, int x, int y, int w, int h) {
        triggerText = new char[str.length()];
        str.getChars(0, str.length(), triggerText, 0);
        nextOffset = 0;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.face = face;
        this.step = step;
        quest_buf = new char[(h - 4) / 10][(w - 10) / 6];
    }

    /**
     * True while text remains for another page.
     */
    boolean isNextBox() {
        return nextOffset < triggerText.length;
    }

    /**
     * The box opens from a line at its middle: the half-height is (h / 2) >> step, and step falls
     * by one per frame. For h 40 and step 5 the half-heights are 0, 1, 2, 5, 10 and then 20, so
     * the box is full on the sixth frame. Portraits slide toward their place by 37 >> step px.
     * messageTime records when the text first appears, and keyFieldMessageBox waits 500 ms after
     * that.
     */
    void drawQuestBox(Graphics g) {
        int center_y = y + (h >> 1);
        int center_h = (h >> 1) >> step;

        int top_y = center_y - center_h;
        int bottom_y = center_h << 1;

        g.setColor(255, 255, 255);
        g.fillRect(x - 1, top_y - 1, w + 2, bottom_y + 2);
        g.setColor(0, 0, 255);
        g.fillRect(x, top_y, w, bottom_y);

        if (face == 4) {
            drawImage(imgs[8], _cx - 92 + (37 >> step), y - 33, face * 32, 0,
                    32, 32, g);
        } else if (face != -1) {
            drawImage(imgs[8], _cx + 60 - (37 >> step), y - 33, face * 32, 0,
                    32, 32, g);
        }
        if (step == 0) {
            for (int i = 0; i < quest_buf.length; i++) {
                drawEnglish(quest_buf[i], x + 5, y + 2 + i * 10,
                        quest_buf[i].length, g);
            }
        }

        if (step != 0) {
            step--;
            if (step == 0) {
                messageTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Fills the next page from triggerText, breaking rows by glyph count without regard to words.
     * A ';' ends the current row early and is consumed. Once the text runs out, each remaining row
     * gets '\n' in its first free cell, so nothing after it is drawn, not even glyphs left from
     * the previous page. A row filled to full width has no '\n', and drawEnglish draws all of it.
     */
    void setQuestString() {
        int i, j;
        char ch = 0;
        for (i = 0; i < quest_buf.length; i++) {
            for (j = 0; j < quest_buf[0].length; j++) {
                if (nextOffset >= triggerText.length) {
                    quest_buf[i][j] = '\n';
                    break;
                }
                ch = triggerText[nextOffset];
                if (ch == ';') {
                    quest_buf[i][j] = '\n';
                    nextOffset++;
                    break;
                } else {
                    quest_buf[i][j] = ch;
                    nextOffset++;
                }
            }
        }
    }

    static String[][] trigger = {{"Cheap jellopies for sale! Hmm.. it's so hard to sell. If this keeps up I'll be bankrupt! Maybe I should talk to the guildmaster.",
            "Hey, what's wrong with your voice? Speak up!", "(Sobs)",
            "That just won't do. Why don't you bring 30 jellopies to me? and I'll teach you how to shout louder"},
            {"Hey, what's up? Where's your cart?", "I'm just starting-- so I don't have a cart yet.",
                    "Pity. If you want, give me 30 woods and 20 steels and I'll make a cart for you!",
                    "Really? I'll be back in a flash!"},
            {"Hey, that's a nice cart... but if you want to be a great merchant, you should learn how to attack with it!",
                    "Attack? With a cart?",
                    "I have a special ability... if you give me 10 woods, 20 steels and 30 sticky fluids, I'll attach an attack option to your cart! Hahaha!",
                    "No problem-- OK!"},
            {"Big trouble! Market prices are unstable! Our guild is in danger! To survive, we need to stockpile jewels-- at least 30 jewels!",
                    "Ok, leave it to me!", "Thank God! You're our only hope."},
            {"Hey, look at you-- it looks like you might be a great merchant.", "Hahaha!",
                    "But you're not there yet. Hmm... Do you know the secret of the 'God of Money'?", "What is that?",
                    "Actually, I don't know much myself-- but according to legend, Dragon Tails hold the clue. Catch 30 Dragon Tails to find the answer.",
                    "Ok. I'll try!"},
            {"Now I am the master", "of the legendary", "skill,", "Mammonite!", "This will pave the road",
                    "for becoming", "a great merchant!", "Haha!", "Now a new adventure", "begins.", "I am filled with",
                    "excitement!", "Here I go!", "Here comes the", "greatest merchant", "in the world!", "Hahaha!"}};
    /**
     * The line shown, one per quest, when the player comes back to the quest giver without the
     * requested items.
     */
    static String[] notSolution = {"None yet? Rookie... pfft!", "That's not enough! Go! Go! Go!",
            "A cart attack is unbelievable! Maybe you want to bring me the materials faster?",
            "(Sighs.) Yeah, we'll be in a big trouble...",
            "The secret is not easy to learn. I've seen many merchants before you tried...and failed..."};
    /**
     * Reward dialog per quest. The last line of each is shown on its own in a small centred box
     * with no portrait.
     */
    static String[][] Solution = {{"Great! This is the true merchant voice! Listen and repeat-- J-E-L-L-O-P-Y-Y-Y!",
            "J-E-L-L-O-P-Y-Y-Y!", "I have mastered the Crazy Uproar!"},
            {"Here you go! A merchant should always have a cart! Use it well!", "Woo! Nice! Thank you!",
                    "I have mastered the Change Cart!"},
            {"Hmm, let's remodel your cart. (Clang! Clang!) It's completed!", "Thank you very much, haha!",
                    "I have mastered the Cart Revolution!"},
            {"You did it! I knew you would! As a reward, I'll teach you how to sell items at a higher price!", "Yahoo!",
                    "I have mastered the Overcharge!"},
            {"!!!!!!", "Ahhh! What's happening to me? I feel power surging through my veins! Ahhh!",
                    "Wow! The legend was true! That was the skill 'Mammonite!'. Congratulations! You are finally a great merchant! You will be remembered in the legend!",
                    "I have mastered the Mammonite!"}};

    /**
     * Current quest, 0 to 4, taken in order.
     */
    int questNo = 0;
    /**
     * Stage of the current quest: 0 intro still to be shown, 1 accepted and waiting for items, 2
     * reward dialog running, 3 finished and waiting for the level the next quest needs.
     */
    int questIng = 0;
    byte[] questFaces = {0, 1, 2, 0, 0, 1, 0, 0, 0, 0,};
    String[] quest_Str = null;

    /**
     * Runs on every entry to the village and chooses the box shown in mode 0. A finished quest
     * (stage above 2) unlocks the next one at levels 8, 17, 24 and 31 for quests 0 to 3. While the
     * level is too low, or after quest 4, only a one-line banner appears, and quest_Str is cleared
     * so the next key opens the menu. At stage 1 the requested items are checked and, if present,
     * taken and the skill granted.
     */
    void setQuestManager() {
        if (questIng > 2) {
            switch (questNo) {
                case 0:
                    if (LEVEL >= 8) {
                        questNo++;
                        questIng = 0;
                    }
                    break;
                case 1:
                    if (LEVEL >= 17) {
                        questNo++;
                        questIng = 0;
                    }
                    break;
                case 2:
                    if (LEVEL >= 24) {
                        questNo++;
                        questIng = 0;
                    }
                    break;
                case 3:
                    if (LEVEL >= 31) {
                        questNo++;
                        questIng = 0;
                    }
                    break;
            }
            if (questIng != 0) {
                setBoxText("Alberta Town", -1, 5, _cx - 55, _cy - 10, 110, 20);
                setQuestString();
                quest_Str = null;
                mode = 0;
                return;
            }
        }

        if (questIng == 0) {
            quest_Str = trigger[questNo];
            // The first five questFaces entries are the NPC face for each quest. Entries 5 onward
            // mark quests whose intro opens with face 4 instead.
            setBoxText(quest_Str[0], questFaces[5 + questNo] == 1 ? 4
                    : questFaces[questNo], 5, _cx - 55, _cy + 50 - 40, 110, 40);
            setQuestString();
            triggerNo = 0;
            mode = 0;
        } else if (questIng == 1) {
            boolean solution = false;
            switch (questNo) {
                case 0:
                    if (item_have[2] >= 30) {
                        item_have[2] -= 30;
                        // 0 marks the skill as learned. getSkillValue treats level 0 like an
                        // unlearned skill, so it has no effect until a skill point raises it to 1.
                        SKILLS[0] = 0;
                        solution = true;
                    }
                    break;
                case 1:
                    if (item_have[3] >= 30 && item_have[4] >= 20) {
                        item_have[3] -= 30;
                        item_have[4] -= 20;
                        SKILLS[1] = 0;
                        solution = true;
                    }
                    break;
                case 2:
                    if (item_have[3] >= 10 && item_have[4] >= 20
                            && item_have[5] >= 30) {
                        item_have[3] -= 10;
                        item_have[4] -= 20;
                        item_have[5] -= 30;
                        SKILLS[2] = 0;
                        solution = true;
                    }
                    break;
                case 3:
                    if (item_have[6] >= 30) {
                        item_have[6] -= 30;
                        SKILLS[3] = 0;
                        solution = true;
                    }
                    break;
                case 4:
                    // Dragon tails are counted in getRandomItem rather than kept as items, so
                    // nothing is taken from the inventory.
                    if (dragonTailNo >= 30) {
                        solution = true;
                    }
                    break;
            }
            // Success moves the quest to stage 2 and plays the reward lines. Failure keeps stage
            // 1, and setNextString returns straight to the menu after the single reminder box.
            if (solution) {
                quest_Str = Solution[questNo];
                setBoxText(quest_Str[0], questFaces[questNo], 5, _cx - 55,
                        _cy + 50 - 40, 110, 40);
                setQuestString();
                triggerNo = 0;
                questIng = 2;
                mode = 0;
            } else {
                setBoxText(notSolution[questNo], questFaces[questNo], 5,
                        _cx - 55, _cy + 50 - 40, 110, 40);
                setQuestString();
                triggerNo = 0;
                mode = 0;
                questIng = 1;
            }
        }
    }

    /**
     * Called when a box's text is used up. At stage 1 the reminder box just returns to the menu.
     * Otherwise the next line of quest_Str is shown with the other speaker's face. After the last
     * line the stage advances, so an intro moves the quest to 1 and a reward to 3. Finishing the
     * reward of quest 4 starts the ending instead of the menu.
     */
    void setNextString() {
        if (questIng == 1) {
            mode = 1;
            return;
        }
        triggerNo++;
        if (quest_Str == null) {
            mode = 1;
            setVillMenu();
        } else
            if (triggerNo < quest_Str.length) {
                int nextFace;
                if (face == 4) {
                    nextFace = questFaces[questNo];
                } else {
                    nextFace = 4;
                }
                // The final reward line (for example the learned-skill announcement) gets the
                // small portrait-less box near the centre.
                if (questIng == 2 && triggerNo == quest_Str.length - 1) {
                    setBoxText(quest_Str[triggerNo], -1, 5, _cx - 55, _cy - 8, 110, 16);
                } else
                    setBoxText(quest_Str[triggerNo], nextFace, 5, _cx - 55, _cy + 50 - 40, 110, 40);
                setQuestString();
            } else {
                questIng++;
                mode = 1;
                if (questIng > 2 && questNo == 4) {
                    setEnding();
                    return;
                }
                setVillMenu();
            }
    }

    void questManager(Graphics g) {
        drawQuestBox(g);
    }

    /**
     * Any key pages the current box first. Only when no text remains does it move the dialog on.
     * Keys are taken even while the box is still opening.
     */
    void keyQuest(int keyCode) {
        if (isNextBox()) {
            setQuestString();
        } else
            setNextString();
    }

    /**
     * MAPX and MAPY pick which 8 x 8-tile screen of the 48 x 48 map is shown, each from 0 to 5.
     * plX and plY are the player's pixel position inside that 128 x 128 screen.
     */
    int MAPX = 0;
    int MAPY = 0;
    byte[] maps = null;
    /**
     * Set while the quest reminder opened by setMap is showing, so the field behind it is blanked.
     */
    boolean isInfoMode = false;

    /**
     * Enters the field on the leftmost screen of the second row, near the left edge, facing right.
     * For a quest at stage 1 a goal reminder opens first. Monsters for the screen are rolled and
     * the field music starts.
     */
    void setMap() {
        current = 3;
        mode = 0;
        turn = 0;

        if (questIng == 1) {
            setFieldMessageBox(questInfo[questNo], _cx - 50, _cy - 15, 100, 30, 5);
            isInfoMode = true;
        }

        MAPX = 0;
        MAPY = 1;
        plX = 1;
        plY = 80;
        plAniTurn = 0;
        action = MOVE_STOP;
        dir = 1;
        initMon();
        SOUND.getInstance().play(1);
    }

    /**
     * Player actions. Values below MOVE_ATTACK use the walking sheet and let the player move.
     * keyChar ignores keys for every value from MOVE_ATTACK through MOVE_DIE, until its animation
     * ends.
     */
    final static int MOVE_STOP = 0;
    final static int MOVE_WALK = 1;
    final static int MOVE_ATTACK = 4;
    final static int MOVE_CRAZY = 5;
    final static int MOVE_CART = 6;
    final static int MOVE_PICKUP = 7;
    final static int MOVE_DIE = 8;
    final static int MOVE_REST = 9;

    /**
     * Field mode to return to when a message box closes.
     */
    int nowMode = 0;

    /**
     * The draw order is the layering: tiles and objects, monsters, player, status bar, then
     * effects on top. In mode 2 the box is drawn over the previous frame, and the field is blanked
     * only for the quest reminder.
     */
    void drawField(Graphics g) {
        switch (mode) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                drawMap(g);
                drawMonster(g);
                drawChar(g);
                drawUI(g);
                drawEffect(g);
                break;
            case 1:
                drawStatusMenu(g);
                break;
            case 2:
                if (isInfoMode) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                drawFieldMessageBox(g);
                break;
        }
    }

    /**
     * Uses the same digit mapping as getNewGameAction, plus * kept as its own code for the skill
     * shortcut. # sets nothing and so falls back to getGameAction.
     */
    void keyField(int keyCode) {
        int da = -1;

        switch (keyCode) {
            case KEY_NUM2:
                da = UP;
                break;
            case KEY_NUM8:
                da = DOWN;
                break;
            case KEY_NUM4:
                da = LEFT;
                break;
            case KEY_NUM6:
                da = RIGHT;
                break;
            case KEY_NUM5:
                da = FIRE;
                break;
            case KEY_NUM0:
                da = KEY_NUM0;
                break;
            case KEY_STAR:
                da = KEY_STAR;
                break;
            case KEY_POUND:
                break;
        }
        if (da == -1) {
            da = getGameAction(keyCode);
        }

        switch (mode) {
            case 0:
                // 0 opens the status menu. The code still reaches keyChar, where it matches no
                // action.
                if (da == KEY_NUM0) {
                    mode = 1;
                }
                keyChar(da);
                break;
            case 1:
                keyStatusMenu(da);
                break;
            case 2:
                keyFieldMessageBox(da);
                break;
        }
    }

    /**
     * Draws a 12 x 12 block of 16 px tiles, two tiles beyond the 8 x 8 view on each side, from _cx
     * - 64, _cy - 64. map_offset is the top-left tile of the current screen: for MAPX 2 and MAPY 1
     * it is 1*48*8 + 2*8 = 400, row 8, column 16. Cells beyond the map's edge on an edge screen
     * are drawn as tile 5. A value of 0 draws nothing, and a value v draws cell v - 1 of the tile
     * strip.
     */
    void drawMap(Graphics g) {
        int sidex = _cx - 64;
        int sidey = _cy - 64;

        final int TILE_SIZE = 16;
        int map_w = 8;
        int map_h = 8;
        int map_offset = MAPY * 48 * map_h + MAPX * map_w;
        byte da = 0;
        boolean isOut = false;
        for (int i = -2; i < 10; i++) {
            for (int j = -2; j < 10; j++) {
                if (MAPX == 0 && i < 0 || MAPY == 0 && j < 0 || MAPX == 5 && i > 7 || MAPY == 5 && j > 7) {
                    isOut = true;
                }
                if (isOut) da = 5;
                else da = maps[map_offset + i + j * 48];
                if (da != 0)
                    drawImage(imgs[11], sidex + i * TILE_SIZE, sidey + j * TILE_SIZE, (da - 1) * TILE_SIZE, 0, TILE_SIZE, TILE_SIZE, g);
                isOut = false;
            }
        }

        // the object layer follows the tile layer in the map data
        map_offset = map_offset + 48 * 48;
        // In this loop j is the column and i the row. Cells outside the map are skipped rather
        // than filled.
        for (int j = -2; j < 10; j++) {
            for (int i = -2; i < 10; i++) {
                if (MAPX == 0 && j < 0 || MAPY == 0 && i < 0 || MAPX == 5 && j > 7 || MAPY == 5 && i > 7) {
                } else {
                    da = maps[map_offset + j + i * 48];
                    if (da != 0) {
                        drawImage(imgs[12], sidex + j * TILE_SIZE, sidey + i * TILE_SIZE, (da - 1) * TILE_SIZE, 0, TILE_SIZE, TILE_SIZE, g);
                    }
                }
            }
        }
    }

    /**
     * The field mode is remembered only when no box is already open. A box opened over another box
     * then still returns to play or the status menu, not to mode 2.
     */
    void setFieldMessageBox(String msg, int x, int y, int w, int h, int step) {
        setBoxText(msg, -1, step, x, y, w, h);
        setQuestString();
        if (mode != 2) {
            nowMode = mode;
        }
        mode = 2;
    }

    void drawFieldMessageBox(Graphics g) {
        drawQuestBox(g);
    }

    /**
     * When the open box's text first appeared. 0 means it is still opening, or that no box is
     * open.
     */
    long messageTime = 0;

    /**
     * Keys are ignored until the box has fully opened and at least 500 ms have passed since its
     * text appeared. After that, a key shows the next page or closes the box and restores the
     * remembered mode.
     */
    void keyFieldMessageBox(int keyCode) {
        if (step == 0) {
            if (System.currentTimeMillis() - messageTime >= 500 && messageTime != 0) {
                if (isNextBox()) {
                    setQuestString();
                } else {
                    messageTime = 0;
                    mode = nowMode;
                    isInfoMode = false;
                }
            }
        }

    }

    /**
     * Goal reminder per quest, shown by setMap while that quest is at stage 1.
     */
    String[] questInfo = {
            "Get 30 jellopies!!",
            "Get 30 woods and 20 Steels!!",
            "Get 30 sticky fluids, 20 Steels and 10 woods!!!",
            "Get 30 jewels!",
            "Catch 30 Dragon Tails!!"
    };

    /**
     * Tab titles of the status menu, indexed by nowMenus.
     */
    char[][] statusMenu = {{'S', 'T', 'A', 'T', 'U', 'S'},
            {'S', 'K', 'I', 'L', 'L'}, {'E', 'Q', 'U', 'I', 'P'},
            {'I', 'T', 'E', 'M'}, {'S', 'Y', 'S', 'T', 'E', 'M'}};
    /**
     * Labels for the status header and stat rows. The blanks and slashes leave room for numbers
     * drawn over them. Entries 7 to 12 are the stat names in the order drawStatus and keyStatus
     * use.
     */
    char[][] baseText = {{'H', 'P', ' ', ' ', ' ', ' ', '/'},
            {'S', 'P', ' ', ' ', ' ', ' ', '/'}, {'A', 'T', 'K'},
            {'D', 'E', 'F'}, {'F', 'L', 'E', ' ', ' ', ' ', ' ', '%'},
            {'C', 'R', 'I', ' ', ' ', ' ', ' ', '%'},
            {'W', 'E', 'I', 'G', 'H', 'T', ' ', ' ', ' ', ' ', '/'},
            {'S', 'T', 'R'}, {'V', 'I', 'T'}, {'I', 'N', 'T'}, {'D', 'E', 'X'},
            {'L', 'U', 'K'}, {'A', 'G', 'I'}, {'P', 'O', 'I', 'N', 'T'},
            {'0', '-', 'C', 'L', 'O', 'S', 'E'}};

    /**
     * Hint for each stat, indexed like the stat rows: STR, VIT, INT, DEX, LUK, AGI.
     */
    String[] helpStatus = {"Atk,Weight Increase", "HP Increase",
            "SP,Magic Increase", "Defence Increase", "Critical Increase",
            "Evasion Increase"};

    /**
     * Open tab 0..4: status, skill, equip, item, system.
     */
    int nowMenus = 0;

    void drawStatusMenu(Graphics g) {
        drawBase(g);
        switch (nowMenus) {
            case 0:
                drawStatus(g);
                break;
            case 1:
                drawSkillStatus(g);
                break;
            case 2:
                drawEquip(g);
                break;
            case 3:
                drawItem(g);
                break;

            case 4:
                drawSystemMenu(g);
                break;
        }
    }

    /**
     * 0 closes the menu and resets it to the first tab. LEFT and RIGHT cycle the five tabs with
     * wrap-around, and every other code goes to the open tab. Codes arrive already mapped by
     * keyField, so each tab tests game actions.
     */
    void keyStatusMenu(int keyCode) {
        if (keyCode == KEY_NUM0) {
            mode = 0;
            nowMenus = 0;
        }

        switch (keyCode) {
            case LEFT:
                nowMenus--;
                if (nowMenus < 0) {
                    nowMenus = 4;
                }
                break;
            case RIGHT:
                nowMenus++;
                if (nowMenus >= 5) {
                    nowMenus = 0;
                }
                break;
            default:
                switch (nowMenus) {
                    case 0:
                        keyStatus(keyCode);
                        break;
                    case 1:
                        keySkill(keyCode);
                        break;
                    case 2:
                        keyEquip(keyCode);
                        break;
                    case 3:
                        keyItem(keyCode);
                        break;
                    case 4:
                        keySystemMenu(keyCode);
                        break;
                }
                break;
        }
    }

    /**
     * Common frame of the status menu. It draws the tab title with arrows in both corners, a
     * header with HP, SP and CRI on the left and ATK, DEF and FLE on the right, then the weight
     * line and a rule 52 px below the top. Each tab draws its own rows from 55 px below the top.
     */
    void drawBase(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(_cx - 61, _cy - 51, 122, 102);
        g.setColor(0, 0, 255);
        g.fillRect(_cx - 60, _cy - 50, 120, 100);

        int y = _cy - 50;
        int x = _cx - 60;
        drawEnglish(statusMenu[nowMenus], x + 60 -
                (statusMenu[nowMenus].length * 6 >> 1), y, statusMenu[nowMenus].length, g);
        g.setColor(255, 255, 255);

        g.drawLine(x, y + 10, x + 120, y + 10);

        drawCursor(1, x + 1, y + 1, g);
        drawCursor(0, x + 114, y + 1, g);

        y = y + 10;

        /** 1번째 **/
        drawEnglish(baseText[0], x + 5, y + 2, baseText[0].length, g);
        drawNumber(HP, x + 5 + 35, y + 2, g, 1);
        drawNumber(getMaxHP(), x + 5 + 35 + 6, y + 2, g, 0);
        y += 10;
        drawEnglish(baseText[1], x + 5, y + 2, baseText[1].length, g);
        drawNumber(SP, x + 5 + 35, y + 2, g, 1);
        drawNumber(getMaxSP(), x + 5 + 35 + 6, y + 2, g, 0);
        y += 10;
        drawEnglish(baseText[5], x + 5, y + 2, baseText[5].length, g);
        drawNumber(getCritical(), x + 5 + 42 - 2, y + 2, g, 1);
        y += 10;

        // Moves back up three rows so the right column starts level with HP.
        y -= 30;
        /** 2번째 **/
        drawEnglish(baseText[2], x + 70, y + 2, baseText[2].length, g);
        drawNumber(getAtk(), x + 118, y + 2, g, 1);
        y += 10;
        drawEnglish(baseText[3], x + 70, y + 2, baseText[3].length, g);
        drawNumber(getDef(), x + 118, y + 2, g, 1);
        y += 10;
        drawEnglish(baseText[4], x + 70, y + 2, baseText[4].length, g);
        drawNumber(getFlee(), x + 70 + 42 - 2, y + 2, g, 1);
        y += 10;

        /** 3번째 **/
        drawEnglish(baseText[6], x + 5, y + 2, baseText[6].length, g);
        drawNumber(WEIGHT, x + 5 + 60, y + 2, g, 1);
        drawNumber(getMaxWeight(), x + 5 + 60 + 6, y + 2, g, 0);
        y += 10;
        g.drawLine(x, y + 2, x + 120, y + 2);

        drawQuit(g);
    }

    /**
     * Shows three of the six stats, starting at statusTop, with their values and the unspent
     * points. The bottom line explains the highlighted stat.
     */
    void drawStatus(Graphics g) {
        int y = _cy - 50;
        int x = _cx - 60;
        byte da = 0;
        for (int i = statusTop; i < statusTop + 3; i++) {
            drawEnglish(baseText[7 + i], x + 10, y + 55 + (i - statusTop) * 10, baseText[7 + i].length, g);

            switch (i) {
                case 0:
                    da = STR;
                    break;
                case 1:
                    da = VIT;
                    break;
                case 2:
                    da = INT;
                    break;
                case 3:
                    da = DEX;
                    break;
                case 4:
                    da = LUK;
                    break;
                case 5:
                    da = AGI;
                    break;
            }

            drawNumber(da, x + 10 + 24, y + 55 + (i - statusTop) * 10, g, 0);
        }

        drawEnglish(baseText[13], x + 80, y + 55, baseText[13].length, g);
        drawNumber(STATUS_POINT, x + 80, y + 65, g, 0);

        drawCursor(0, x + 2, y + 56 + statusCursor * 10, g);

        g.drawLine(x, y + 100 - 12, x + 120, y + 100 - 12);

        drawEnglish(helpStatus[statusTop + statusCursor], x + 5, y + 100 - 11, g);
    }

    /**
     * Highlighted row 0..2 within the three visible rows. The stat it points at is statusTop +
     * statusCursor.
     */
    int statusCursor = 0;
    int statusTop = 0;

    /**
     * Scrolling moves the highlight first and shifts the window only at its ends. DOWN stops at
     * the sixth stat (index 5). FIRE spends one status point on the highlighted stat and does
     * nothing when none are left.
     */
    void keyStatus(int keyCode) {
        switch (keyCode) {
            case UP:
                if (statusCursor > 0) statusCursor--;
                else {
                    if (statusTop > 0) {
                        statusTop--;
                        statusCursor = 0;
                    }
                }
                break;
            case DOWN:
                if (statusCursor < 2) statusCursor++;
                else {
                    if (statusTop + statusCursor < 5) {
                        statusTop++;
                        statusCursor = 2;
                    }
                }
                break;
            case FIRE:
                if (STATUS_POINT <= 0) return;
                switch (statusTop + statusCursor) {
                    case 0:
                        STR++;
                        break;
                    case 1:
                        VIT++;
                        break;
                    case 2:
                        INT++;
                        break;
                    case 3:
                        DEX++;
                        break;
                    case 4:
                        LUK++;
                        break;
                    case 5:
                        AGI++;
                        break;
                }
                STATUS_POINT--;
                break;
        }
    }

    /**
     * Three of the four skills with their levels. The bottom line names the skill set on the *
     * shortcut.
     */
    void drawSkillStatus(Graphics g) {
        int y = _cy - 50;
        int x = _cx - 60;
        for (int i = skillTop; i < skillTop + 3; i++) {
            drawEnglish(skill_names[i * 2], x + 10, y + 55 + (i - skillTop) * 10, g);
            drawNumber(SKILLS[i], x + 10 + skill_names[i * 2].length() * 6 + 3, y + 55 + (i - skillTop) * 10, g, 0);
        }

        drawEnglish(baseText[13], x + 80, y + 55, baseText[13].length, g);
        drawNumber(SKILL_POINT, x + 80, y + 65, g, 0);

        drawCursor(0, x + 2, y + 56 + skillCursor * 10, g);
        g.drawLine(x, y + 100 - 12, x + 120, y + 100 - 12);
        drawEnglish(skill_help, x + 5, y + 100 - 11, g);
        if (slots[0] != 0)drawEnglish(skill_names[(slots[0] - 1) * 2], x + 5 + skill_help.length() * 6, y + 100 - 11, g);
    }

    int skillCursor = 0;
    int skillTop = 0;
    String skill_help = "Set * ";

    /**
     * * sets the shortcut, but only for the two attack skills, Crazy Uproar (0) and Cart
     * Revolution (2), and only once learned. slots stores the skill index plus one, so 0 means
     * empty. FIRE raises a learned skill one level per skill point, up to 10. Four skills in a
     * window of three means skillTop goes up to 1.
     */
    void keySkill(int keyCode) {
        if (keyCode == KEY_STAR) {
            if (SKILLS[skillTop + skillCursor] == -1) return;
            if (skillTop + skillCursor == 0 || skillTop + skillCursor == 2)
                slots[0] = (byte) (skillTop + skillCursor + 1);
            return;
        }
        switch (keyCode) {
            case UP:
                if (skillCursor > 0) skillCursor--;
                else {
                    if (skillTop > 0) {
                        skillTop--;
                        skillCursor = 0;
                    }
                }
                break;
            case DOWN:
                if (skillCursor < 2) skillCursor++;
                else {
                    if (skillTop + skillCursor < 3) {
                        skillTop++;
                        skillCursor = 2;
                    }
                }
                break;
            case FIRE:
                if (SKILLS[skillTop + skillCursor] == -1) return;
                if (SKILL_POINT <= 0) return;
                if (SKILLS[skillTop + skillCursor] == 10) return;
                SKILLS[skillTop + skillCursor]++;
                SKILL_POINT--;
                break;
        }
    }

    int equipTop = 0;
    int equipCursor = 0;

    /**
     * Lists the six equipment items 7 to 12. A marker from the equip sheet shows the piece nowArm
     * holds, with different cells for weapon and armor. The hint gives the ATK or DEF bonus of the
     * highlighted piece.
     */
    void drawEquip(Graphics g) {
        int y = _cy - 50;
        int x = _cx - 60;
        for (int i = equipTop; i < equipTop + 3; i++) {
            drawEnglish(item_names[7 + i], x + 15, y + 55 + (i - equipTop) * 10, g);
            drawNumber(item_have[7 + i], x + 120 - 5, y + 55 + (i - equipTop) * 10, g, 1);
            if (nowArm[0] - 1 == i + 7) {
                drawImage(imgs[13], x + 1, y + 55 + (i - equipTop) * 10 - 2, 28, 0, 14, 14, g);
            } else if (nowArm[1] - 1 == i + 7) {
                drawImage(imgs[13], x + 1, y + 55 + (i - equipTop) * 10 - 2, 14, 0, 14, 14, g);
            }
        }
        drawCursor(0, x + 2, y + 56 + equipCursor * 10, g);
        g.drawLine(x, y + 100 - 12, x + 120, y + 100 - 12);
        if (equipTop + equipCursor < 3) {
            drawEnglish(vill_storeString[5], x + 5, y + 100 - 11, vill_storeString[5].length, g);
        } else
            drawEnglish(vill_storeString[6], x + 5, y + 100 - 11, vill_storeString[6].length, g);
        drawNumber(item_value[(equipCursor + equipTop + 7) * 4 + 3], x + 5 + vill_storeString[6].length * 6, y + 100 - 11, g, 0);
    }

    /**
     * FIRE toggles the highlighted piece if it is owned. Rows 0 to 2 are weapons, kept in
     * nowArm[0], and rows 3 to 5 armor, kept in nowArm[1], each as item number plus one. Equipping
     * replaces the previous piece, and pressing again on the same piece takes it off.
     */
    void keyEquip(int keyCode) {
        switch (keyCode) {
            case UP:
                if (equipCursor > 0) equipCursor--;
                else {
                    if (equipTop > 0) {
                        equipTop--;
                        equipCursor = 0;
                    }
                }
                break;
            case DOWN:
                if (equipCursor < 2) equipCursor++;
                else {
                    if (equipTop + equipCursor < 5) {
                        equipTop++;
                        equipCursor = 2;
                    }
                }
                break;
            case FIRE:
                if (item_have[equipTop + equipCursor + 7] > 0) {
                    if (equipTop + equipCursor < 3) {
                        if (nowArm[0] == (byte) (equipTop + equipCursor + 7 + 1))
                            nowArm[0] = 0;
                        else
                            nowArm[0] = (byte) (equipTop + equipCursor + 7 + 1);
                    } else {
                        if (nowArm[1] == (byte) (equipTop + equipCursor + 7 + 1))
                            nowArm[1] = 0;
                        else nowArm[1] = (byte) (equipTop + equipCursor + 7 + 1);
                    }
                }
                break;
        }
    }

    int itemCursor = 0;
    int itemTop = 0;
    String[] itemStr = {"FIRE - USE", "Quest item"};

    /**
     * Items 0 to 6, three at a time. The hint separates the two usable potions from the quest
     * materials.
     */
    void drawItem(Graphics g) {
        int y = _cy - 50;
        int x = _cx - 60;
        for (int i = itemTop; i < itemTop + 3; i++) {
            drawEnglish(item_names[i], x + 15, y + 55 + (i - itemTop) * 10, g);
            drawNumber(item_have[i], x + 120 - 5, y + 55 + (i - itemTop) * 10, g, 1);
        }
        drawCursor(0, x + 2, y + 56 + itemCursor * 10, g);
        g.drawLine(x, y + 100 - 12, x + 120, y + 100 - 12);
        if (itemTop + itemCursor < 2)
            drawEnglish(itemStr[0], x + 5, y + 100 - 11, g);
        else
            drawEnglish(itemStr[1], x + 5, y + 100 - 11, g);
    }

    /**
     * Only the first two items, the potions, can be used. Their healing amount is the value field
     * (offset 3), and the result is capped at the maximum.
     */
    void keyItem(int keyCode) {
        switch (keyCode) {
            case UP:
                if (itemCursor > 0) itemCursor--;
                else {
                    if (itemTop > 0) {
                        itemTop--;
                        itemCursor = 0;
                    }
                }
                break;
            case DOWN:
                if (itemCursor < 2) itemCursor++;
                else {
                    // DOWN stops at the seventh item (index 6), the last one that is not
                    // equipment.
                    if (itemTop + itemCursor < 6) {
                        itemTop++;
                        itemCursor = 2;
                    }
                }
                break;
            case FIRE:
                if (itemCursor + itemTop < 2) {
                    if (item_have[itemCursor + itemTop] <= 0) return;
                    item_have[itemCursor + itemTop]--;
                    switch (itemCursor + itemTop) {
                        case 0:
                            // Example: a RedPotion adds 45 HP. At 20 of 39 HP that makes 65, which
                            // is cut back to 39.
                            HP += item_value[(itemCursor + itemTop) * 4 + 3];
                            if (HP > getMaxHP()) HP = (short) getMaxHP();
                            break;
                        case 1:
                            SP += item_value[(itemCursor + itemTop) * 4 + 3];
                            if (SP > getMaxSP()) SP = (short) getMaxSP();
                            break;
                    }
                }
                break;
        }
    }

    int systemCursor = 0;
    /**
     * Entries 4 and 5 are the off and slow labels. drawSystemMenu adds 3 to rows 1 and 2 to pick
     * them.
     */
    String[] systemMenu = {"SAVE", "SOUND ON", "SPEED FAST", "GAME EXIT", "SOUND OFF", "SPEED SLOW"};

    void drawSystemMenu(Graphics g) {
        int y = _cy - 50;
        int x = _cx - 60;
        for (int i = 0; i < 4; i++) {
            int num = i;
            if (i == 1 && !isSound) num += 3;
            if (i == 2 && !isFast) num += 3;
            drawEnglish(systemMenu[num], x + 15, y + 55 + i * 10, g);
        }
        drawCursor(0, x + 2, y + 56 + systemCursor * 10, g);
    }

    /**
     * Saving confirms through a field message box, which returns to this menu when it closes.
     */
    void keySystemMenu(int keyCode) {
        switch (keyCode) {
            case UP:
                if (systemCursor > 0) systemCursor--;
                break;
            case DOWN:
                if (systemCursor < 3) systemCursor++;
                break;
            case FIRE:
                switch (systemCursor) {
                    case 0:
                        save();
                        setFieldMessageBox(save_done, _cx - 50, _cy - 8, 100, 16, 3);
                        break;
                    case 1:
                        SOUND.getInstance().stop();
                        isSound = !isSound;
                        saveOption();
                        break;
                    case 2:
                        isFast = !isFast;
                        saveOption();
                        break;
                    case 3:
                        SOUND.getInstance().stop();
                        RagMerchant._this.notifyDestroyed();
                        break;
                }
                break;
        }
    }


    String save_done = "Game saved";


    /**
     * Status bar labels. The blanks before the slashes leave room for the current values.
     */
    char[][] uiText = {{'H', 'P', ' ', ' ', ' ', '/'},
            {'S', 'P', ' ', ' ', ' ', '/'}, {'L', 'v', '.'}, {'*'},
            {'Z', 'e', 'n', 'y'}, {'S', '.', 'S', 'h', 'o', 't'},
            {'C', '.', 'R', 'e', 'v'}, {'0', '-', 'M', 'E', 'N', 'U'},
    };

    /**
     * Status bar in the bottom 20 px: HP and SP as current/max, the level, the * shortcut with its
     * skill name, and zeny right-aligned at _cx + 60. The menu hint is drawn in the top-left
     * corner of the screen.
     */
    void drawUI(Graphics g) {
        int sidex = _cx - 64;
        int sidey = getHeight() - 20;
        drawEnglish(uiText[0], sidex + 5, sidey, uiText[0].length, g);
        drawNumber(HP, sidex + 5 + 30, sidey, g, 1);
        drawNumber(getMaxHP(), sidex + 5 + 36, sidey, g, 0);
        drawEnglish(uiText[1], sidex + 5, sidey + 11, uiText[0].length, g);
        drawNumber(SP, sidex + 5 + 30, sidey + 11, g, 1);
        drawNumber(getMaxSP(), sidex + 5 + 36, sidey + 11, g, 0);
        drawEnglish(uiText[2], sidex + 5 + 54, sidey + 11, uiText[2].length, g);
        drawNumber(LEVEL, sidex + 5 + 72, sidey + 11, g, 0);
        drawEnglish(uiText[3], sidex + 5 + 54 + 1, sidey, uiText[3].length, g);
        if (slots[0] != 0)
            drawEnglish(skill_names[(slots[0] - 1) * 2], sidex + 5 + 54 + 3 + uiText[3].length * 6, sidey, g);
        drawEnglish(uiText[4], sidex + 124, sidey + 11, uiText[4].length, g);
        drawNumber(ZENY, sidex + 124, sidey + 11, g, 1);
        drawEnglish(uiText[7], 3, 3, uiText[7].length, g);
    }


    int turn = 0;
    /**
     * Facing: 0 left, 1 right, 2 up, 3 down. It also selects the group of frames in each sprite
     * sheet.
     */
    int dir = 0;
    int action = 0;
    int plX = 0;
    int plY = 0;
    /**
     * Frame within the current action. Actions with a fixed length end, and apply their effect,
     * when it passes max_frame - 1.
     */
    int plAniTurn = 0;
    /**
     * Warning shown when the shortcut skill costs more SP than is left.
     */
    String sp_str = "Not enough SP!";

    /**
     * Advances and draws the player once per frame. Movement happens here; keyChar only sets
     * action and dir. Walking moves 4 px per frame when availableMoveTile allows it. Standing with
     * HP or SP below maximum switches to resting on frames where turn is a multiple of 30. Resting
     * adds LEVEL to each every fifth frame, capped at the maximum, and stops once both are full.
     */
    void drawChar(Graphics g) {
        Image img = imgs[14];
        int max_frame = 0;
        switch (action) {
            case MOVE_WALK:
            case MOVE_STOP:
                // start resting when HP or SP is not full
                if (action == MOVE_STOP && (getMaxHP() > HP || getMaxSP() > SP) && turn % 30 == 0) {
                    action = MOVE_REST;
                }
                img = imgs[14];
                if (action == MOVE_STOP) {
                    plAniTurn = 0;
                } else {
                    switch (dir) {
                        case 0:
                            if (availableMoveTile(plX, plY, -4, 0)) {
                                plX -= 4;
                            }
                            break;
                        case 1:
                            if (availableMoveTile(plX, plY, 4, 0)) {
                                plX += 4;
                            }
                            break;
                        case 2:
                            if (availableMoveTile(plX, plY, 0, -4)) {
                                plY -= 4;
                            }
                            break;
                        case 3:
                            if (availableMoveTile(plX, plY, 0, 4)) {
                                plY += 4;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case MOVE_REST:
                img = imgs[14];
                if (turn % 5 == 0) {
                    if (getMaxHP() > HP)
                        HP += LEVEL;
                    if (getMaxSP() > SP)
                        SP += LEVEL;
                    if (getMaxHP() < HP) HP = (short) getMaxHP();
                    if (getMaxSP() < SP) SP = (short) getMaxSP();
                    if (getMaxHP() == HP && getMaxSP() == SP) {
                        action = MOVE_STOP;
                    }
                }
                break;
            case MOVE_ATTACK:
                img = imgs[15];
                max_frame = 2;
                break;
            case MOVE_CRAZY:
                img = imgs[14];
                max_frame = 6;
                break;
            case MOVE_CART:
                img = imgs[15];
                max_frame = 4;
                break;
            case MOVE_PICKUP:
                img = imgs[15];
                max_frame = 2;
                break;
            case MOVE_DIE:
                img = imgs[15];
                max_frame = 5;
                break;
        }

        // Walking frames are 19 x 29, three per direction, at frame dir*3 + plAniTurn. Walking up
        // on frame 1 is cell 7, at x 133. The sprite's bottom centre sits at plX, plY.
        if (action < MOVE_ATTACK) {
            drawImage(img, _cx - 64 + plX - 10, _cy - 65 + plY - 29, 19 * (dir * 3 + plAniTurn), 0, 19, 29, g);
            plAniTurn++;
            if (plAniTurn > 2)
                plAniTurn = 0;
        } else if (action == MOVE_ATTACK) {
            // An attack uses the 27 x 32 action sheet with two frames per direction, and the swing
            // effect is drawn on frame 1 beside the facing side. checkAttackHit runs when the
            // animation ends.
            drawImage(img, _cx - 64 + plX - 14, _cy - 65 + plY - 32, 27 * (dir * 2 + plAniTurn), 0, 27, 32, g);
            if (plAniTurn == 1) {
                switch (dir) {
                    case 0: // left
                        drawImage(imgs[16], _cx - 64 + plX - 10 - 15, _cy - 65 + plY - 20, 20 * dir, 0, 20, 25, g);
                        break;
                    case 1: // right
                        drawImage(imgs[16], _cx - 64 + plX - 10 + 15, _cy - 65 + plY - 20, 20 * dir, 0, 20, 25, g);
                        break;
                    case 2: // up
                        drawImage(imgs[16], _cx - 64 + plX - 10, _cy - 65 + plY - 25 - 10, 20 * dir, 0, 20, 25, g);
                        break;
                    case 3: // down
                        drawImage(imgs[16], _cx - 64 + plX - 10, _cy - 65 + plY - 25 + 10, 20 * dir, 0, 20, 25, g);
                        break;
                }
            }
            plAniTurn++;
            if (plAniTurn > max_frame - 1) {
                checkAttackHit();
                plAniTurn = 0;
                action = MOVE_STOP;
            }
        } else if (action == MOVE_CRAZY) {
            drawImage(img, _cx - 64 + plX - 10, _cy - 65 + plY - 29, 19 * (dir * 3), 0, 19, 29, g);
            drawImage(imgs[17], _cx - 64 + plX - 21, _cy - 65 + plY - 29 - 27,
                    42 * (plAniTurn % 2), 0, 42, 27, g);
            plAniTurn++;
            if (plAniTurn > max_frame - 1) {
                checkSkillHit(0);
                plAniTurn = 0;
                action = MOVE_STOP;
            }
        } else if (action == MOVE_CART) {
            // Cart Revolution runs four frames: the cart drawn left, right, not at all, then
            // below. Then everything in range is hit.
            drawImage(img, _cx - 64 + plX - 14, _cy - 65 + plY - 32, 27 * (2 * plAniTurn + 1), 0, 27, 32, g);
            switch (plAniTurn) {
                case 0:
                    drawImage(imgs[18], _cx - 64 + plX - 12 - 14, _cy - 64 + plY - 24, 24, 0, 24, 24, g);
                    break;
                case 1:
                    drawImage(imgs[18], _cx - 64 + plX - 12 + 14, _cy - 64 + plY - 24, 0, 0, 24, 24, g);
                    break;
                case 2:
                    break;
                case 3:
                    drawImage(imgs[18], _cx - 64 + plX - 12, _cy - 64 + plY - 10, 48, 0, 24, 24, g);
                    break;
            }
            plAniTurn++;
            if (plAniTurn > max_frame - 1) {
                checkSkillHit(1);
                plAniTurn = 0;
                action = MOVE_STOP;
            }
        } else if (action == MOVE_PICKUP) {
            drawImage(img, _cx - 64 + plX - 14, _cy - 65 + plY - 32, 81 + 27 * (8 + dir), 0, 27, 32, g);
            plAniTurn++;
            if (plAniTurn > max_frame - 1) {
                plAniTurn = 0;
                action = MOVE_STOP;
            }
        } else if (action == MOVE_DIE) {
            // After five falling frames the player returns to the village with half HP and SP,
            // having lost a tenth of EXP (95 becomes 86).
            drawImage(img, _cx - 64 + plX - 14, _cy - 65 + plY - 32, 27 * (8 + plAniTurn), 0, 27, 32, g);
            plAniTurn++;
            if (plAniTurn > max_frame - 1) {
                plAniTurn = 0;
                action = MOVE_STOP;
                HP = (short) (getMaxHP() / 2);
                SP = (short) (getMaxSP() / 2);
                EXP -= (EXP / 10);
                setVillageMode();
            }

        } else if (action == MOVE_REST) {
            drawImage(img, _cx - 64 + plX - 10, _cy - 65 + plY - 29, 19 * 12, 0, 19, 29, g);
        }
        // Screen changes are checked after every frame, including frames in which nothing moved.
        NextField();
    }

    /**
     * Hits every living monster within 50 px on both axes for the skill's result value, ignoring
     * defence and evasion. At level 1, Crazy Uproar deals 5 and Cart Revolution 110. A result of 0
     * still deals 1. A monster dies only when its HP falls below 0, and then pays level * 3 zeny,
     * gives experience and rolls a drop.
     */
    void checkSkillHit(int style) {
        for (int i = 0; i < monsterNo.length; i++) {
            if (monsterAction[i] == -1) continue;
            if (Math.abs(plX - monsterX[i]) < 50 && Math.abs(plY - monsterY[i]) < 50) {
                int ATK = 0;
                if (style == 0) ATK = getSkillValue(0, false);
                else ATK = getSkillValue(2, false);
                if (ATK <= 0) ATK = 1;
                addNumberEffect(ATK, monsterX[i], monsterY[i] - 20);
                if (style == 1) addEffect(6, monsterX[i], monsterY[i]);
                monsterHp[i] -= ATK;
                if (monsterHp[i] < 0) {
                    ZENY += getMonLevel(monsterNo[i]) * 3;
                    monsterAction[i] = -1;
                    putExp(getMonExp(monsterNo[i]));
                    getRandomItem(monsterNo[i]);
                } else {
                    monsterAction[i] = 0;
                    if (style == 1)
                        SOUND.getInstance().play(4);
                    else SOUND.getInstance().play(3);
                }
            }
        }
    }

    /**
     * Normal attack on every living monster within 20 px on both axes. A critical (chance
     * getCritical %) deals getAtkMax and ignores defence. Otherwise the hit is the midpoint of min
     * and max minus the monster's DEF, and a negative result becomes 1. Example: STR 1 with no
     * weapon gives min 1 and max 2, so 1 - 50 against a red mushroom becomes 1. The monster's FLEE
     * % then decides a miss.
     */
    void checkAttackHit() {
        for (int i = 0; i < monsterNo.length; i++) {
            if (monsterAction[i] == -1) continue;
            if (Math.abs(plX - monsterX[i]) < 20 && Math.abs(plY - monsterY[i]) < 20) {
                int ATK = 0;
                if (getRandom(100) < getCritical()) {
                    ATK = getAtkMax();
                } else {
                    ATK = getAtkMin() + (getAtkMax() - getAtkMin()) / 2 -
                            getMonDef(monsterNo[i]);
                }

                if (ATK < 0) ATK = 1;


                if (getRandom(100) < getMonFlee(monsterNo[i])) {
                    addEffect(4, monsterX[i], monsterY[i] - 20);
                } else {
                    // A critical shows only the critical effect. Other hits show a hit spark and
                    // the damage number.
                    if (ATK == getAtkMax())
                        addEffect(1, monsterX[i], monsterY[i] - 20);
                    else {
                        addEffect(2, monsterX[i], monsterY[i] - 20);
                        addNumberEffect(ATK, monsterX[i], monsterY[i] - 20);
                    }
                    monsterHp[i] -= ATK;
                    if (monsterHp[i] < 0) {
                        ZENY += getMonLevel(monsterNo[i]) * 3;
                        monsterAction[i] = -1;
                        putExp(getMonExp(monsterNo[i]));
                        getRandomItem(monsterNo[i]);
                    } else {
                        SOUND.getInstance().play(2);
                        monsterAction[i] = 0;
                    }
                }

            }
        }
    }

    /**
     * Walking left at the left edge of the leftmost screen (plX below 5) leaves for the village;
     * availableMoveTile keeps plX from going below 0 there. Elsewhere, crossing an edge of the 128
     * px screen moves to the neighbouring screen, puts the player on the opposite edge and rolls
     * new monsters.
     */
    void NextField() {
        /* 맵이동 */
        if (MAPX == 0 && plX < 5 && dir == 0 && action == MOVE_WALK) {

            current = 2;
            setVillageMode();
            return;
        }

        if (plX < 0) {
            MAPX--;
            plX = 128;
            initMon();
        }
        if (plX > 128) {
            MAPX++;
            plX = 0;
            initMon();
        }
        if (plY < 0) {
            MAPY--;
            plY = 128;
            initMon();
        }
        if (plY > 128) {
            MAPY++;
            plY = 0;
            initMon();
        }
    }

    /**
     * Keys are ignored while an attack, skill, pickup or death animation runs, but resting can be
     * interrupted. A direction starts walking that way, and the same direction again stops. FIRE
     * starts an attack. * uses the shortcut skill if SP covers its cost, and shows a warning
     * otherwise. slots values 1 and 3 are Crazy Uproar and Cart Revolution, as keySkill stores
     * them.
     */
    void keyChar(int keyCode) {
        if (action > MOVE_WALK && action < MOVE_REST) return;
        switch (keyCode) {
            case UP: // up
                if (dir == 2 && action == MOVE_WALK) {
                    action = MOVE_STOP;
                    return;
                } else {
                    action = MOVE_WALK;
                    plAniTurn = 0;
                    dir = 2;
                }
                break;
            case LEFT: // left

                if (dir == 0 && action == MOVE_WALK) {
                    action = MOVE_STOP;
                    return;
                } else {
                    action = MOVE_WALK;
                    plAniTurn = 0;
                    dir = 0;
                }
                break;
            case RIGHT: // right

                if (dir == 1 && action == MOVE_WALK) {
                    action = MOVE_STOP;
                    return;
                } else {
                    action = MOVE_WALK;
                    plAniTurn = 0;
                    dir = 1;
                }
                break;
            case DOWN: // down

                if (dir == 3 && action == MOVE_WALK) {
                    action = MOVE_STOP;
                    return;
                } else {
                    action = MOVE_WALK;
                    plAniTurn = 0;
                    dir = 3;
                }
                break;
            case FIRE: // attack

                if (action != MOVE_ATTACK) {
                    action = MOVE_ATTACK;
                    plAniTurn = 0;
                }
                break;
        }
        if (keyCode == KEY_STAR) {
            if (slots[0] == 1) {
                if (SP >= getSkillValue(0, true)) {
                    action = MOVE_CRAZY;
                    plAniTurn = 0;
                    SP -= getSkillValue(0, true);
                } else {
                    setFieldMessageBox(sp_str, _cx - 50, _cy - 10, 100, 20, 5);
                }
            } else if (slots[0] == 3) {
                if (SP >= getSkillValue(2, true)) {
                    SP -= getSkillValue(2, true);
                    action = MOVE_CART;
                    plAniTurn = 0;
                } else {
                    setFieldMessageBox(sp_str, _cx - 50, _cy - 10, 100, 20, 5);
                }
            }
        }

    }

    // one hex digit per blocked side: left, right, up, down
    int[] tileMove = {
            4112, 16, 272, 4096, 0, 256,
            4369, 4369, 4369, 4369, 4369, 4369, 4369, 4369,
            4097, 257, 0, 0, 0, 0,
            4369, 4369, 4369, 0
    };

    /**
     * Indexed by object value minus one. Any nonzero entry makes the cell impassable in
     * availableMoveTile.
     */
    int[] objMove = {
            0, 0, 4369, 4369, 0, 4369, 0, 0, 0, 4369, 4369, 4369
    };

    /**
     * Checks a step of (addx, addy) px from (x, y) on the current screen. An object on the
     * destination cell blocks outright. Within one tile only the current tile's wall on the moving
     * side counts. Crossing into another tile needs that side open and the facing side of the next
     * tile open too. Example: moving right from x 14 by 4 enters tile 1, so tile 0's right digit
     * (0xf00) and tile 1's left digit (0xf000) must both be clear.
     */
    boolean availableMoveTile(int x, int y, int addx, int addy) {
        // Refuses any step past the left edge of the leftmost screen column, which keeps the tile
        // index from leaving the map there.
        if (x + addx < 0 && MAPX == 0) return false;
        int tileNum = maps[MAPY * 48 * 8 + MAPX * 8 + (x / 16 + (y / 16) * 48)];
        int nextTileNum = maps[MAPY * 48 * 8 + MAPX * 8 + ((x + addx) / 16 + ((y + addy) / 16) * 48)];
        int objTileNum = maps[MAPY * 48 * 8 + MAPX * 8 + ((x + addx) / 16 + ((y + addy) / 16) * 48) + 48 * 48];
        tileNum = tileNum - 1;
        nextTileNum = nextTileNum - 1;
        objTileNum = objTileNum - 1;
        if (objTileNum > -1) {
            if (objMove[objTileNum] != 0) {
                return false;
            }
        }
        if (addx != 0 && x / 16 == (x + addx) / 16) {
            if (addx > 0) {
                if ((tileMove[tileNum] & (0xf00)) != 0)
                    return false;
            } else {
                if (addx < 0) {
                    if ((tileMove[tileNum] & (0xf000)) != 0)
                        return false;
                }
            }
            return true;
        }
        if (addy != 0 && y / 16 == (y + addy) / 16) {
            if (addy > 0) {
                if ((tileMove[tileNum] & (0xf)) != 0)
                    return false;
            } else {
                if (addy < 0) {
                    if ((tileMove[tileNum] & (0xf0)) != 0)
                        return false;
                }
            }
            return true;
        }
        if (addx > 0) {
            if (((tileMove[tileNum] & (0xf00)) == 0)
                    && ((tileMove[nextTileNum] & (0xf000)) == 0)) {
                return true;
            }
        } else if (addx < 0) {
            if (((tileMove[tileNum] & (0xf000)) == 0)
                    && ((tileMove[nextTileNum] & (0xf00)) == 0)) {
                return true;
            }
        }
        if (addy > 0) {
            if (((tileMove[tileNum] & (0xf)) == 0)
                    && ((tileMove[nextTileNum] & (0xf0)) == 0)) {
                return true;
            }
        } else if (addy < 0) {
            if (((tileMove[tileNum] & (0xf0)) == 0)
                    && ((tileMove[nextTileNum] & (0xf)) == 0)) {
                return true;
            }
        }
        // A zero step is allowed. A diagonal step whose x test failed also gets here and is
        // refused.
        if (addy == 0 && addx == 0) return true;
        return false;
    }

    /**
     * Spawn check used by initMon. With the objMove values as listed, any object on the cell
     * rejects it. Otherwise the ground tile must exist (value above 0) and must not be walled on
     * all four sides (4369, which is 0x1111).
     */
    boolean isAvailableTile(int x, int y) {
        int tileNum = maps[MAPY * 48 * 8 + MAPX * 8 + ((x / 16) + (y / 16) * 48)];
        int objTileNum = maps[MAPY * 48 * 8 + MAPX * 8 + (x / 16) + (y / 16) * 48 + 48 * 48];
        tileNum = tileNum - 1;
        objTileNum = objTileNum - 1;

        if (objTileNum >= 0) {
            if (objMove[objTileNum] != 1111)
                return false;
        }

        if (tileNum >= 0) {
            if (tileMove[tileNum] != 4369) {
                return true;
            }
        }

        return false;
    }


    /**
     * Offsets into each five-byte monImgInfo record.
     */
    final static int MON_WIDTH = 0;
    final static int MON_HEIGHT = 1;
    final static int MON_WALKING_FRAME = 2;
    final static int MON_ATTACK_FRAME = 3;
    final static int MON_UNDEAD = 4;

    /**
     * Sprite layout per monster number, five bytes each. Width and height size one cell. The
     * walking and attack frame counts size the two sections of the strip, as drawMonster lays them
     * out.
     */
    byte[] monImgInfo = {
            // width, height, walking max frame, attack max frame, is undead
            // (mushroom:0)
            9, 11, 1, 0, 0,
            // grass
            11, 11, 1, 0, 0,
            // thief
            23, 21, 2, 1, 1,
            // mastering
            19, 19, 2, 0, 1,
            // egg
            9, 9, 2, 0, 0,
            // rodafrog
            30, 27, 2, 2, 1,
            // wormtail
            43, 37, 2, 1, 1,
            // bigfoot
            43, 29, 3, 1, 1,
            // sohee
            44, 33, 2, 1, 1,
            // greatest
            42, 42, 2, 2, 1,
            // dragontail
            38, 24, 2, 1, 1,
    };

    int getMonWidth(int no) {
        return monImgInfo[no * 5 + MON_WIDTH];
    }

    int getMonHeight(int no) {
        return monImgInfo[no * 5 + MON_HEIGHT];
    }

    int getMonWalkingMaxFrame(int no) {
        return monImgInfo[no * 5 + MON_WALKING_FRAME];
    }

    int getMonAttackMaxFrame(int no) {
        return monImgInfo[no * 5 + MON_ATTACK_FRAME];
    }

    int getMonType(int no) {
        return monImgInfo[no * 5 + MON_UNDEAD];
    }

    /**
     * Kills of monster 10 counted for quest 4. It is saved with the game and checked by
     * setQuestManager.
     */
    int dragonTailNo = 0;

    /**
     * Chooses the loot for killing monster num. For a quest at stage 1 the kill gives the next
     * missing material in the order of the request: always for quest 0, 90% of the time for quests
     * 1 and 2, and for quest 3 only from monsters of level 15 or more. Once everything is
     * collected, a Mission complete box is shown instead. Otherwise the monster's drop rate may
     * give one random item from 0 to 6. The item is kept only if it fits under the weight limit.
     */
    void getRandomItem(int num) {
        int item = -1;
        if (questIng == 1) {
            switch (questNo) {
                case 0:
                    if (item_have[2] < 30) {
                        item = 2;
                    } else {
                        setFieldMessageBox("Mission complete!", _cx - 50, _cy - 10, 100, 20, 5);
                        return;
                    }
                    break;
                case 1:
                    if (getRandom(100) < 90) {
                        if (item_have[3] < 30) {
                            item = 3;
                        } else if (item_have[4] < 20) {
                            item = 4;
                        } else {
                            setFieldMessageBox("Mission complete!", _cx - 50, _cy - 10, 100, 20, 5);
                            return;
                        }
                    }
                    break;
                case 2:
                    if (getRandom(100) < 90) {
                        if (item_have[3] < 10) {
                            item = 3;
                        } else if (item_have[4] < 20) {
                            item = 4;
                        } else if (item_have[5] < 30) {
                            item = 5;
                        } else {
                            setFieldMessageBox("Mission complete!", _cx - 50, _cy - 10, 100, 20, 5);
                            return;
                        }
                    }
                    break;
                case 3:
                    if (getMonLevel(num) >= 15) {
                        if (getRandom(100) < 90) {
                            if (item_have[6] < 30) {
                                item = 6;
                            } else {
                                setFieldMessageBox("Mission complete!", _cx - 50, _cy - 10, 100, 20, 5);
                                return;
                            }
                        }
                    }
                    break;

                case 4:
                    // For quest 4 a Dragon Tail kill is counted. Past 30 the count is announced
                    // and no drop is rolled.
                    if (num == 10) {
                        dragonTailNo++;
                        if (dragonTailNo > 30) {
                            setFieldMessageBox("Mission complete!", _cx - 50, _cy - 10, 100, 20, 5);
                            return;
                        }
                    }
                    break;
            }

        }

        if (item == -1) {
            if (getRandom(100) < monDropRate[num]) {
                item = getRandom(7);
            }
        }
        if (item != -1) {
            if (WEIGHT + item_value[item * 4 + 1] <= getMaxWeight()) {
                setFieldMessageBox("Got " + item_names[item] + "!", _cx - 50, _cy - 10, 100, 20, 5);

                item_have[item]++;
                createWeight();
            }
        }
    }


    /**
     * Percent chance of a random drop, one per monster number.
     */
    byte[] monDropRate = {
            90, 90, 25, 10, 90,
            20, 20, 15, 10, 5, 1
    };

    /**
     * Offsets into each nine-value monInfo record.
     */
    final static int MON_DEF = 4;
    final static int MON_MIN_ATK = 2;
    final static int MON_MAX_ATK = 3;
    final static int MON_FLEE = 6;
    final static int MON_CRI = 7;
    final static int MON_LEVEL = 0;
    final static int MON_EXP = 8;

    /**
     * Combat data per monster number, nine shorts each, read through the getMon... helpers and
     * MON_ offsets. initMon takes the second value as the starting HP.
     */
    short[] monInfo =
            // level, max HP, min ATK, max ATK, def, (unused), flee, critical, exp
            {
                    // red mushroom
                    1, 20, 0, 0, 50, 100, 25, 0, 0,
                    // grass
                    1, 15, 0, 0, 50, 100, 25, 0, 0,
                    // thief
                    4, 50, 4, 9, 0, 5, 20, 5, 3,
                    // mastering
                    15, 1500, 20, 35, 15, 45, 25, 15, 155,
                    // egg
                    4, 350, 0, 0, 5, 20, 25, 0, 0,
                    // rodafrog
                    8, 150, 7, 15, 5, 15, 20, 10, 10,
                    // wormtail
                    13, 330, 15, 28, 10, 30, 30, 20, 30,
                    // bigfoot
                    19, 500, 24, 35, 15, 10, 25, 25, 72,
                    // sohee
                    25, 950, 30, 55, 20, 20, 15, 15, 125,
                    // greatest
                    33, 2300, 56, 82, 10, 40, 20, 20, 261,
                    // dragontail
                    48, 4200, 105, 165, 20, 35, 25, 20, 390,

            };

    Image _nowMonImage = null;

    /**
     * Three monster slots per screen, with all these arrays indexed alike. monsterAction is -1 for
     * an empty or dead slot, 0 idle, 1 walking, 2 attacking.
     */
    int[] monsterNo = new int[3];
    int[] monsterAction = new int[3];
    int[] monsterX = new int[3];
    int[] monsterY = new int[3];
    int[] monsterDir = new int[3];
    int[] monsterTurn = new int[3];
    int[] monsterHp = new int[3];
    /**
     * initMon sets it for every spawned monster. While true, think makes the monster react to a
     * player within 20 px.
     */
    boolean[] monsterAngry = new boolean[3];
    /**
     * Idle frames left before think picks a new random move.
     */
    int[] monsterThinkTurn = new int[3];
    Image[] monImg = new Image[3];

    Random ran = new Random();

    /**
     * Returns a value from 0 to s - 1, the remainder of nextInt with its sign removed. Example:
     * nextInt -23 with s 10 gives -3, returned as 3. For s 0 it returns 0 instead of dividing by
     * zero.
     */
    int getRandom(int s) {
        int a = ran.nextInt();
        if (a == 0) return 0;
        if (s == 0) return 0;
        a = a % s;
        if (a < 0) a *= -1;
        return a;
    }

    /**
     * Rolls each slot as one of the 11 monster kinds. A kind more than 5 levels above the player
     * leaves the slot empty, so at level 1 only kinds up to level 6 appear: red mushroom, grass,
     * thief and egg. A spawned monster starts at full HP on a random tile centre (16k + 8) that
     * isAvailableTile accepts, retrying until one does. The effect list is cleared for the new
     * screen.
     */
    void initMon() {
        for (int i = 0; i < monsterNo.length; i++) {
            monsterNo[i] = getRandom(11);
            if (LEVEL < getMonLevel(monsterNo[i]) - 5) {
                monsterAction[i] = -1;
            } else {
                monsterAction[i] = 0;
                monsterDir[i] = 0;
                monsterTurn[i] = 0;
                monImg[i] = imgs[19 + monsterNo[i]];
                monsterHp[i] = monInfo[monsterNo[i] * 9 + 1];
                monsterAngry[i] = true;
                monsterThinkTurn[i] = 0;

                int msx = 0;
                int msy = 0;
                while (true) {
                    msx = getRandom(8) * 16 + 8;
                    msy = getRandom(8) * 16 + 8;
                    if (isAvailableTile(msx, msy)) {
                        monsterX[i] = msx;
                        monsterY[i] = msy;
                        break;
                    }
                }
            }
        }
        setEffect();
    }


    /**
     * Each frame, walking monsters step 3 px, kept between 5 and 125 and on open tiles; a refused
     * step makes them idle. The strip holds walking frames for left then right, then attack frames
     * for left then right. A walking cell is at da*w*walk + w*turn, an attack cell at 2*w*walk +
     * w*turn + da*w*attack. For the thief (w 23, 2 walking and 1 attack frame), walking right
     * frame 1 is at 69 and attacking right at 115.
     */
    void drawMonster(Graphics g) {
        int da = 0;

        for (int i = 0; i < monsterNo.length; i++) {
            if (monsterNo[i] == -1) continue;
            switch (monsterAction[i]) {
                case -1:
                    continue;
                case 0:
                    break;
                case 1:
                    switch (monsterDir[i]) {
                        case 0:
                            if (monsterX[i] - 3 >= 5 && availableMoveTile(monsterX[i], monsterY[i], -3, 0)) {
                                monsterX[i] -= 3;
                            } else {
                                monsterAction[i] = 0;
                            }
                            da = monsterDir[i];
                            break;
                        case 1:
                            if (monsterX[i] + 3 < 125 && availableMoveTile(monsterX[i], monsterY[i], 3, 0)) {
                                monsterX[i] += 3;
                            } else {
                                monsterAction[i] = 0;
                            }
                            da = monsterDir[i];
                            break;

                        case 2:
                            if (monsterY[i] - 3 >= 5 && availableMoveTile(monsterX[i], monsterY[i], 0, -3)) {
                                monsterY[i] -= 3;
                            } else {
                                monsterAction[i] = 0;
                            }
                            break;
                        case 3:
                            if (monsterY[i] + 3 < 125 && availableMoveTile(monsterX[i], monsterY[i], 0, 3)) {
                                monsterY[i] += 3;
                            } else {
                                monsterAction[i] = 0;
                            }
                            break;
                    }
                    break;
                case 2:
                    if (plX < monsterX[i]) da = 0;
                    else da = 1;

                    int ATK = 0;
                    drawImage(monImg[i], _cx - 64 + monsterX[i] - (getMonWidth(monsterNo[i]) >> 1), _cy - 64 + monsterY[i] - getMonHeight(monsterNo[i]),
                            2 * (getMonWidth(monsterNo[i]) * getMonWalkingMaxFrame(monsterNo[i])) + getMonWidth(monsterNo[i]) * monsterTurn[i] +
                                    da * getMonWidth(monsterNo[i]) * getMonAttackMaxFrame(monsterNo[i]), 0,
                            getMonWidth(monsterNo[i]), getMonHeight(monsterNo[i]), g);

                    // The hit lands once the attack frames have played. With one attack frame,
                    // that is the first frame.
                    if (monsterTurn[i] < getMonAttackMaxFrame(monsterNo[i]) - 1) {
                        monsterTurn[i]++;
                        continue;
                    }

                    if (action == MOVE_DIE)
                        continue;

                    // The player dodges with chance getFlee %, shown as a 0. Otherwise a critical
                    // (the monster's CRI %) uses its maximum ATK, and a normal hit uses the
                    // midpoint. The player's DEF is then subtracted, and a negative result becomes
                    // 1. Example: a thief (4 to 9) hits for 4 + 5 / 2 = 6, so 5 against DEF 1.
                    // Reaching 0 HP starts the death animation.
                    if (getRandom(100) < getFlee()) {
                        addNumberEffect(0, plX, plY - 30);
                    } else {
                        if (getRandom(100) < getMonCri(monsterNo[i])) {
                            ATK = getMonMaxAtk(monsterNo[i]);
                        } else {
                            ATK = getMonMinAtk(monsterNo[i]) +
                                    (getMonMaxAtk(monsterNo[i]) - getMonMinAtk(monsterNo[i])) / 2;
                        }

                        ATK = ATK - getDef();
                        if (ATK < 0) ATK = 1;
                        HP -= ATK;
                        if (HP <= 0) {
                            HP = 0;
                            action = MOVE_DIE;
                            plAniTurn = 0;
                        }
                        addNumberEffect(ATK, plX, plY - 30);
                    }
                    monsterTurn[i] = 0;
                    monsterAction[i] = 0;
                    think(i);
                    continue;
            }

            drawImage(monImg[i], _cx - 64 + monsterX[i] - (getMonWidth(monsterNo[i]) >> 1), _cy - 64 + monsterY[i] - getMonHeight(monsterNo[i]),
                    da * getMonWidth(monsterNo[i]) * getMonWalkingMaxFrame(monsterNo[i]) + getMonWidth(monsterNo[i]) * monsterTurn[i], 0,
                    getMonWidth(monsterNo[i]), getMonHeight(monsterNo[i]), g);

            if (monsterTurn[i] < getMonWalkingMaxFrame(monsterNo[i]) - 1) {
                monsterTurn[i]++;
            } else {
                monsterTurn[i] = 0;
            }

            // Idle monsters decide again on each frame they are drawn. A walking monster keeps
            // going until a step is refused, then turns idle and thinks in the same frame.
            if (monsterAction[i] == 0) {
                think(i);
            }
        }
    }

    /**
     * Monsters 0, 1 and 4 (red mushroom, grass, egg) never move or attack. Within 20 px of the
     * player on both axes, a monster attacks facing the player one time in five and otherwise
     * idles facing away. Elsewhere monsterThinkTurn counts down, and at 0 or below one of five
     * moves is picked: stay idle, or walk in direction 0 to 3. Each pick lasts 5 more decisions.
     */
    void think(int i) {
        if (monsterNo[i] == 0 || monsterNo[i] == 1 || monsterNo[i] == 4)
            return;

        if (monsterAngry[i]) {
            if (Math.abs(plX - monsterX[i]) < 20 && Math.abs(plY - monsterY[i]) < 20) {
                monsterTurn[i] = 0;
                if (getRandom(5) == 0) {
                    monsterAction[i] = 2;
                    if (plX - monsterX[i] < 0) {
                        monsterDir[i] = 0;
                    } else monsterDir[i] = 1;
                } else {
                    monsterAction[i] = 0;
                    if (plX - monsterX[i] < 0) {
                        monsterDir[i] = 1;
                    } else monsterDir[i] = 0;
                }
                return;
            }
        }
        monsterThinkTurn[i]--;
        if (monsterThinkTurn[i] > 0)
            return;
        int random = getRandom(5);

        switch (random) {
            case 0:
                monsterTurn[i] = 0;
                monsterAction[i] = 0;
                monsterThinkTurn[i] = 5;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                monsterDir[i] = random - 1;
                monsterTurn[i] = 0;
                monsterAction[i] = 1;
                monsterThinkTurn[i] = 5;
                break;
        }
    }

    /**
     * A ring of twenty floating effects. effectNo -1 marks a free slot, and effCurrent is the next
     * slot written, so the 21st effect overwrites the oldest whether or not it has finished.
     */
    int[] effectNo = new int[20];
    int[] effectValue = new int[20];
    int[] effectTurn = new int[20];
    int[] effectX = new int[20];
    int[] effectY = new int[20];

    /**
     * Frees every effect slot. initMon calls it for each new screen.
     */
    void setEffect() {
        for (int i = 0; i < effectNo.length; i++) {
            effectNo[i] = -1;
        }
    }

    int effCurrent = 0;

    /**
     * no is one of the effect numbers defined in drawEffect. Sprite effects start at the given
     * point and some drift upward as they play.
     */
    void addEffect(int no, int x, int y) {
        effectNo[effCurrent] = no;
        effectX[effCurrent] = x;
        effectY[effCurrent] = y;
        effectTurn[effCurrent] = 0;
        effectValue[effCurrent] = no;
        effCurrent++;
        if (effCurrent > 19) effCurrent = 0;
    }

    /**
     * A number effect is type 0 and carries the value to display.
     */
    void addNumberEffect(int number, int x, int y) {
        effectNo[effCurrent] = 0;
        effectX[effCurrent] = x;
        effectY[effCurrent] = y;
        effectTurn[effCurrent] = 0;
        effectValue[effCurrent] = number;
        effCurrent++;
        if (effCurrent > 19) effCurrent = 0;
    }


    /**
     * Each live effect draws one frame and advances. A number rises 1 px per frame and is freed
     * after six frames, while sprite effects step through their strip cells and then free their
     * slot. Coordinates are relative to the 128 px play area, like plX and monsterX.
     */
    void drawEffect(Graphics g) {
        final int EFFECT_NUMBER = 0;
        final int EFFECT_CRITICAL = 1;
        final int EFFECT_HIT = 2;
        final int EFFECT_LEVELUP = 3;
        final int EFFECT_MISS = 4;
        final int EFFECT_HEAL = 5;
        final int EFFECT_CART = 6;
        for (int i = 0; i < effectNo.length; i++) {
            if (effectNo[i] != -1) {
                switch (effectNo[i]) {
                    case EFFECT_NUMBER:
                        drawNumber(effectValue[i], _cx - 64 + effectX[i], _cy - 64 + effectY[i] - (effectTurn[i]++), g, 0);
                        if (effectTurn[i] > 5) effectNo[i] = -1;
                        break;
                    case EFFECT_CRITICAL:
                        g.drawImage(imgs[30], _cx - 64 + effectX[i] - (imgs[30].getWidth() / 2), _cy - 64 + effectY[i] - imgs[30].getHeight(), 0);
                        if (effectTurn[i] > 5) effectNo[i] = -1;
                        else effectTurn[i]++;
                        effectY[i]--;
                        break;
                    case EFFECT_HIT:
                        drawImage(imgs[31], _cx - 64 + effectX[i] - 4, _cy - 64 + effectY[i] - 9, effectTurn[i] * 9, 0, 9, 9, g);
                        if (effectTurn[i] > 2) effectNo[i] = -1;
                        else effectTurn[i]++;
                        effectY[i]--;
                        break;
                    case EFFECT_LEVELUP:
                        drawImage(imgs[32], _cx - 64 + effectX[i] - 25, _cy - 64 + effectY[i] - 31, effectTurn[i] * 50, 0, 50, 31, g);
                        if (effectTurn[i] > 3) effectNo[i] = -1;
                        else effectTurn[i]++;
                        effectY[i]--;
                        break;
                    case EFFECT_MISS:
                        drawImage(imgs[34], _cx - 64 + effectX[i] - 12,
                                _cy - 64 + effectY[i] - 7, 0, 0, 23, 7, g);
                        if (effectTurn[i] > 3) effectNo[i] = -1;
                        else effectTurn[i]++;
                        effectY[i]--;
                        break;
                    case EFFECT_HEAL:
                        drawImage(imgs[35], _cx - 64 + effectX[i] - 6,
                                _cy - 64 + effectY[i] - 12, effectTurn[i] * 13, 0, 13, 12, g);
                        if (effectTurn[i] > 2) effectNo[i] = -1;
                        else effectTurn[i]++;
                        break;
                    case EFFECT_CART:
                        drawImage(imgs[36], _cx - 64 + effectX[i] - 10, _cy - 64 + effectY[i] - 22,
                                effectTurn[i] * 21, 0, 21, 22, g);
                        if (effectTurn[i] > 2) effectNo[i] = -1;
                        else effectTurn[i]++;
                        break;
                }
            }
        }
    }


    /**
     * Points gained one per level, spent in keySkill and keyStatus.
     */
    byte SKILL_POINT = 0;
    byte STATUS_POINT = 0;

    byte STR = 0;
    byte VIT = 0;
    byte INT = 0;
    byte AGI = 0;
    byte DEX = 0;
    byte LUK = 0;
    /**
     * HP and SP are shorts. WEIGHT is recomputed by createWeight rather than updated by hand.
     */
    short HP = 0;
    short SP = 0;
    short WEIGHT = 0;
    short LEVEL = 0;
    int ZENY = 0;
    int EXP = 0;
    /**
     * Level of each skill: -1 until its quest grants it at 0, then raised up to 10.
     */
    byte[] SKILLS = new byte[4];
    // crazy, change, cart, over
    byte[] slots = new byte[2];
    /**
     * Equipped weapon (0) and armor (1), each stored as item number plus one, with 0 meaning
     * empty.
     */
    byte[] nowArm = new byte[2];

    /**
     * Skill names sit at even indices, so skill no's name is skill_names[no * 2].
     */
    String[] skill_names = {"CrazyUpr", "", "ChangeCrt", "", "CartRev",
            "", "Overchg", ""};

    // useSP, resultValue per skill level
    short[] skill_value = {
            12, 5, 13, 10, 14, 15, 15, 20, 16, 25, 17, 30, 18, 35, 19, 40, 20,
            45, 21, 50,
            0, 50, 0, 100, 0, 150, 0, 200, 0, 250, 0, 300, 0, 350, 0, 400, 0,
            450, 0, 500,
            9, 110, 9, 120, 10, 130, 10, 140, 11, 150, 11, 160, 12, 170, 12, 180, 13,
            190, 13, 200,
            0, 7, 0, 9, 0, 11, 0, 13, 0, 15, 0, 17, 0, 19, 0, 21, 0, 23, 0, 25,
    };
    /**
     * Item numbers shared by every table: 0 and 1 potions, 2 to 6 quest materials, 7 to 9 weapons,
     * 10 to 12 armor.
     */
    String[] item_names = {"RedPotion", "BluePotion", "Jellopy", "Wood",
            "Steel", "StickyFluid", "Jewel",
            "Club", "BattleEX", "BloodEX", "Guard", "Lord'sCloth", "Mail"};
    // price, weight, type, value
    int[] item_value = {
            40, 20, 0, 45,
            50, 30, 0, 40,
            4, 4, 1, 0,
            6, 4, 1, 0,
            12, 7, 1, 0,
            18, 8, 1, 0,
            100, 10, 1, 0,
            1000, 30, 2, 5,
            7000, 60, 2, 40,
            30000, 100, 2, 100,
            3000, 40, 3, 10,
            25000, 50, 3, 20,
            50000, 80, 3, 40,
    };
    /**
     * Owned count per item. It is a byte, the type load casts it back to.
     */
    byte[] item_have = new byte[item_names.length];

    /**
     * Example: LEVEL 1 and VIT 1 give 35 + 4 + 2*(1/4) = 39; LEVEL 10 and VIT 5 give 35 + 20 +
     * 2*12 = 79.
     */
    int getMaxHP() {
        return 35 + VIT * 4 + 2 * ((LEVEL * VIT) / 4);
    }

    /**
     * INT counts only in whole tens. With INT below 10 the middle term is 0 and the maximum is 10
     * + LEVEL, so 11 at level 1. INT 20 at level 10 gives 10 + 60 + 10 = 80.
     */
    int getMaxSP() {
        return 10 + 3 * ((LEVEL * (INT / 10))) + LEVEL;
    }

    /**
     * Weapon value plus twice STR, at 90%. getAtkMax takes the same base at 110%. Example with a
     * Club (5) and STR 3: the base is 11, the minimum 9 and the maximum 12.
     */
    int getAtkMin() {
        int as = 0;
        if (nowArm[0] != 0) {
            as = item_value[(nowArm[0] - 1) * 4 + 3];
        }
        as = ((as + (STR << 1)) * 90 / 100);
        return as;
    }

    int getAtkMax() {
        int as = 0;
        if (nowArm[0] != 0) {
            as = item_value[(nowArm[0] - 1) * 4 + 3];
        }
        as = ((as + (STR << 1)) * 110 / 100);
        return as;
    }

    int getMonDef(int no) {
        return monInfo[no * 9 + MON_DEF];
    }

    int getMonMinAtk(int no) {
        return monInfo[no * 9 + MON_MIN_ATK];
    }

    int getMonMaxAtk(int no) {
        return monInfo[no * 9 + MON_MAX_ATK];
    }

    int getMonFlee(int no) {
        return monInfo[no * 9 + MON_FLEE];
    }

    int getMonCri(int no) {
        return monInfo[no * 9 + MON_CRI];
    }

    int getMonLevel(int no) {
        return monInfo[no * 9 + MON_LEVEL];
    }

    int getMonExp(int no) {
        return monInfo[no * 9 + MON_EXP];
    }

    /**
     * The shown ATK is the midpoint, the same value checkAttackHit uses for a normal hit. For 9
     * and 12 that is 9 + (3 >> 1) = 10.
     */
    int getAtk() {
        return getAtkMin() + (getAtkMax() - getAtkMin() >> 1);
    }

    /**
     * Armor value plus DEX plus a third of LEVEL. A Guard (10) with DEX 4 at level 9 gives 17.
     */
    int getDef() {
        int as = 0;
        if (nowArm[1] != 0) {
            as = item_value[(nowArm[1] - 1) * 4 + 3];
        }

        as = as + DEX + LEVEL / 3;
        return as;
    }

    /**
     * Percent chance of dodging a monster hit. AGI 10 gives 15.
     */
    int getFlee() {
        return 10 + (AGI * 50 / 100);
    }

    /**
     * Percent chance of a critical hit. LUK 10 gives 15 + 7 = 22.
     */
    int getCritical() {
        return 15 + (LUK * 70 / 100);
    }

    /**
     * Levels up when EXP exceeds LEVEL^3/2 - 2*LEVEL^2 + LEVEL + 10, using integer division: 9 at
     * level 1, 8 at level 2, 320 at level 10. It gains at most one level per call. EXP restarts at
     * 0, dropping any excess, one status point and one skill point are granted, and HP and SP are
     * refilled. Level 50 is the cap.
     */
    void putExp(int exp) {
        EXP += exp;
        if (EXP > (LEVEL * LEVEL * LEVEL / 2 - (2 * LEVEL * LEVEL) + LEVEL + 10) && LEVEL < 50) {
            SOUND.getInstance().play(6);
            addEffect(3, plX, plY - 30);
            EXP = 0;
            LEVEL++;
            STATUS_POINT++;
            SKILL_POINT++;
            HP = (short) getMaxHP();
            SP = (short) getMaxSP();
        } else {
            SOUND.getInstance().play(2);
        }
    }

    /**
     * Base 400 plus 30 per STR, 5 per level and the Change Cart result. At STR 1 and level 1 with
     * no cart that is 435, and the cart at level 1 adds 50.
     */
    int getMaxWeight() {
        return 400 + (STR * 30) + (LEVEL * 5) + getSkillValue(1, false);
    }

    /**
     * skill_value holds 20 shorts per skill, an (SP cost, result) pair for each level from 1 to
     * 10. The index reduces to no*20 + (level - 1)*2, plus 1 for the result. Example: Cart
     * Revolution (2) at level 3 reads 44 and 45, an SP cost of 10 and a result of 130. A skill at
     * level 0 also returns 0.
     */
    int getSkillValue(int no, boolean isSP) {
        // -1 means the skill is not learned yet
        if (no == -1 || SKILLS[no] <= 0) {
            return 0;
        }
        return skill_value[no * 20
                + ((((SKILLS[no] - 1) * 2) - 1) + (isSP ? 0 : 1)) + 1];
    }

    /**
     * Recomputes the total weight from the counts. It runs after each change to item_have and
     * after load. Example: the starting 3 RedPotions and 1 BluePotion weigh 3*20 + 30 = 90.
     */
    void createWeight() {
        WEIGHT = 0;
        for (int i = 0; i < item_names.length; i++) {
            if (item_have[i] != 0) {
                WEIGHT += item_value[i * 4 + 1] * item_have[i];
            }
        }
    }

    /**
     * Starting character: every stat at 1 with 24 points to spend, no skills (-1), three
     * RedPotions and one BluePotion, 500 zeny, level 1 with full HP and SP, and the first quest at
     * its intro.
     */
    void NewGame() {
        SKILL_POINT = 0;
        STATUS_POINT = 24;

        STR = 1;
        VIT = 1;
        INT = 1;
        AGI = 1;
        DEX = 1;
        LUK = 1;


        EXP = 0;
        for (int i = 0; i < SKILLS.length; i++) {
            SKILLS[i] = -1;
        }
        for (int i = 0; i < item_have.length; i++) {
            item_have[i] = 0;
        }

        item_have[0] = 3;
        item_have[1] = 1;

        slots[0] = 0;
        slots[1] = 0;

        nowArm[0] = 0;
        nowArm[1] = 0;

        questNo = 0;
        questIng = 0;
        dragonTailNo = 0;

        LEVEL = 1;
        ZENY = 500;
        HP = (short) getMaxHP();
        SP = (short) getMaxSP();
        createWeight();
    }

    /**
     * Writes each saved field as an int in a fixed order, and load reads them back in the same
     * order, so adding or reordering a field has to change both. The store keeps a single record:
     * it is added while the store is empty and record 1 is overwritten after that. Exceptions are
     * caught and dropped.
     */
    void save() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            dos.writeInt(WEIGHT);
            dos.writeInt(ZENY);
            dos.writeInt(LEVEL);
            dos.writeInt(EXP);
            dos.writeInt(HP);
            dos.writeInt(SP);
            dos.writeInt(STATUS_POINT);
            dos.writeInt(SKILL_POINT);
            dos.writeInt(STR);
            dos.writeInt(DEX);
            dos.writeInt(INT);
            dos.writeInt(VIT);
            dos.writeInt(AGI);
            dos.writeInt(LUK);

            for (int i = 0; i < SKILLS.length; i++) {
                dos.writeInt(SKILLS[i]);
            }

            for (int i = 0; i < item_have.length; i++) {
                dos.writeInt(item_have[i]);
            }
            dos.writeInt(slots[0]);
            dos.writeInt(nowArm[0]);
            dos.writeInt(nowArm[1]);

            dos.writeInt(questNo);
            dos.writeInt(questIng);
            dos.writeInt(dragonTailNo);

            dos.close();
            bas.close();

            // ByteArrayOutputStream keeps its bytes after close, so toByteArray still returns
            // everything written.
            byte[] b = bas.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("RagMerchant", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
            b = null;
            System.gc();
        } catch (Exception a) {
        }
    }

    /**
     * Reads record 1 field by field and narrows each int back to its field's type. If the store is
     * empty, getRecord throws and the catch skips the rest. If LEVEL is still 0 at that point, a
     * new game is started, which is how Load Game behaves when nothing has been saved.
     */
    void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RagMerchant", true);
            byte[] ac;
            try {
                ac = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            ByteArrayInputStream bin = new ByteArrayInputStream(ac);
            DataInputStream dis = new DataInputStream(bin);

            WEIGHT = (short) dis.readInt();
            ZENY = dis.readInt();
            LEVEL = (short) dis.readInt();
            EXP = dis.readInt();
            HP = (short) dis.readInt();
            SP = (short) dis.readInt();

            STATUS_POINT = (byte) dis.readInt();
            SKILL_POINT = (byte) dis.readInt();
            STR = (byte) dis.readInt();
            DEX = (byte) dis.readInt();
            INT = (byte) dis.readInt();
            VIT = (byte) dis.readInt();
            AGI = (byte) dis.readInt();
            LUK = (byte) dis.readInt();

            for (int i = 0; i < SKILLS.length; i++) {
                SKILLS[i] = (byte) dis.readInt();
            }
            for (int i = 0; i < item_have.length; i++) {
                item_have[i] = (byte) dis.readInt();
            }
            slots[0] = (byte) dis.readInt();
            nowArm[0] = (byte) dis.readInt();
            nowArm[1] = (byte) dis.readInt();

            questNo = (byte) dis.readInt();
            questIng = (byte) dis.readInt();
            dragonTailNo = (byte) dis.readInt();

            dis.close();
            bin.close();
            // Weight is recomputed from the loaded counts, replacing the stored value.
            createWeight();
        } catch (Exception a) {
        }
        if (LEVEL == 0) {
            NewGame();
        }
    }

    /**
     * The two flags go in their own record store, so options are kept apart from the game save and
     * survive a new game.
     */
    void saveOption() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);

            dos.writeBoolean(isSound);
            dos.writeBoolean(isFast);

            dos.close();
            bas.close();

            byte[] b = bas.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("RagMOption", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
            b = null;
            System.gc();
        } catch (Exception a) {
        }
    }

    /**
     * On first run there is no record and the defaults isSound and isFast stay true.
     */
    void loadOption() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RagMOption", true);
            byte[] ac;
            try {
                ac = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            ByteArrayInputStream bin = new ByteArrayInputStream(ac);
            DataInputStream dis = new DataInputStream(bin);

            isSound = dis.readBoolean();
            isFast = dis.readBoolean();

            dis.close();
            bin.close();
            createWeight();
        } catch (Exception a) {
        }
    }

    /**
     * Shared buffer for String text. getChars would throw for a string longer than 100 characters.
     */
    char[] engStr = new char[100];

    /**
     * Draws glyphs 6 px apart from four 6 x 9 sheets: uppercase, lowercase, digits, and a symbol
     * sheet whose cell the switch chooses. Each glyph is one clipped cell, with the sheet shifted
     * left by cell * 6, so 'C' shifts it 12 px. A space only advances, '\n' ends the text early,
     * and a symbol not in the switch draws cell 0. The clip is reset to the whole canvas at the
     * end.
     */
    void drawEnglish(char[] text, int x, int y, int len, Graphics g) {
        for (int i = 0; i < len; i++) {
            if (text[i] >= 'a' && text[i] <= 'z') {
                g.setClip(x, y, 6, 9);
                g.drawImage(imgs[5], x - (text[i] - 'a') * 6, y, 0);
            } else if (text[i] >= 'A' && text[i] <= 'Z') {
                g.setClip(x, y, 6, 9);
                g.drawImage(imgs[4], x - (text[i] - 'A') * 6, y, 0);
            } else if (text[i] >= '0' && text[i] <= '9') {
                g.setClip(x, y, 6, 9);
                g.drawImage(imgs[6], x - (text[i] - '0') * 6, y, 0);
            } else {
                if (text[i] == '\n') {
                    g.setClip(0, 0, getWidth(), getHeight());
                    return;
                } else if (text[i] == ' ') {
                    x += 6;
                    continue;
                } else {
                    int da = 0;
                    switch (text[i]) {
                        case '!':
                            da = 1;
                            break;
                        case '@':
                            da = 2;
                            break;
                        case '#':
                            da = 3;
                            break;
                        case '$':
                            da = 4;
                            break;
                        case '%':
                            da = 5;
                            break;
                        case '^':
                            da = 6;
                            break;
                        case '&':
                            da = 7;
                            break;
                        case '*':
                            da = 8;
                            break;
                        case '(':
                            da = 9;
                            break;
                        case ')':
                            da = 10;
                            break;
                        case '-':
                            da = 11;
                            break;
                        case '+':
                            da = 12;
                            break;
                        case '=':
                            da = 13;
                            break;
                        case '/':
                            da = 14;
                            break;
                        case '\'':
                            da = 15;
                            break;
                        case '.':
                            da = 16;
                            break;
                        case ',':
                            da = 17;
                            break;
                        case '?':
                            da = 18;
                            break;
                        case '_':
                            da = 19;
                            break;
                        case '~':
                            da = 0;
                            break;
                    }
                    g.setClip(x, y, 6, 9);
                    g.drawImage(imgs[7], x - da * 6, y, 0);
                }
            }
            x += 6;
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Copies the string into the shared buffer and draws it with the char version.
     */
    void drawEnglish(String str, int x, int y, Graphics g) {
        str.getChars(0, str.length(), engStr, 0);
        drawEnglish(engStr, x, y, str.length(), g);
    }

    /**
     * Digit buffer filled from its end.
     */
    byte[] number_Strs = new byte[20];

    /**
     * Draws num with the digit sheet. Digits are taken from the low end into the tail of
     * number_Strs, so the n digits end at index 19, and zero is written as one digit. side 1 makes
     * x the right edge and side 0 the left edge. Example: 305 with side 1 at x 100 fills 3, 0, 5
     * into slots 17 to 19 and draws them at 82, 88 and 94.
     */
    void drawNumber(int num, int x, int y, Graphics g, int side) {
        int n = 0;
        int i;
        int rest = num;
        if (num != 0) {
            for (i = 0; i < 20; i++) {
                number_Strs[19 - i] = (byte) (rest % 10);
                rest /= 10;
                n += 1;
                if (rest == 0)
                    break;
            }
        } else {
            i = 19;
            number_Strs[i] = 0;
            n = 1;
        }
        i = 20 - n;
        if (side == 1)
            x -= 6 * n;
        for (int j = 0; j < n; j++) {
            drawImage(imgs[6], x + j * 6, y, number_Strs[i + j] * 6, 0, 6, 9, g);
        }
    }

    /**
     * The cursor sheet has 7 x 7 cells, and d picks the cell. Menus in this class use cells 0 and
     * 1.
     */
    void drawCursor(int d, int x, int y, Graphics g) {
        drawImage(imgs[10], x, y, d * 7, 0, 7, 7, g);
    }
}
