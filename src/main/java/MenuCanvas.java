/*
 * Draws and drives a full-screen menu canvas. The constructor reads three stored code characters
 * and loads a language text table, a background picture and a translucent panel buffer. After
 * that, paint and keyPressed share a set of boolean screen flags and cursor indices held in
 * fields. paint draws the background, two soft-key labels and a dark panel, then picks what to
 * show in this order: the title text, the first-run language and sound prompts while Formula's
 * ready flag is set, the main menu, or any of options, settings, help and credits that are open.
 * keyPressed checks right, down, up, left, fire and back key groups in that order on each press,
 * moving cursors, toggling music and language, writing GameSettings data and switching flags that
 * paint reads when it next draws. All screen text comes from fixed positions in the strings table,
 * so a text file must keep its pieces in that order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas
{
    /**
     * Initial value only: the constructor replaces it with the characters read from GameSettings
     * data[29..31], and the up key edits it one letter at a time.
     */
    String codeText = "nnm";
    /**
     * Set at construction when Formula's gameStarted was true; paint then shows only the title
     * text, and fire leaves through showPanel or showCarSelect ahead of every other screen.
     */
    boolean titleShown;    
    /**
     * Set for the duration of the constructor; the right, left and back handlers ignore input
     * while it is set.
     */
    boolean loading;
    /**
     * While set, right, left and back are ignored, and fire returns to the main menu, restarting
     * music when it is on.
     */
    boolean dialogOpen;
    /**
     * Checked by paint after the title and the first-run prompts; while set it also blocks the
     * right, left and back handlers.
     */
    boolean mainMenuOpen;
    /**
     * Combined with inOptionsList it shows the championship entry; without it, up and fire step
     * through the code, code-mode and mode choices.
     */
    boolean optionsOpen;
    boolean settingsOpen;
    boolean helpOpen;
    /**
     * Cleared when the options screen leaves its list, which switches the right, left, up and fire
     * keys to the code cursor and mode chain.
     */
    boolean inOptionsList;
    boolean creditsOpen;
    /**
     * Vertical shift added to the panel and every row; paint lowers it by 10 for the language list
     * and adds the 10 back, so a repaint leaves it unchanged.
     */
    int scrollOffset;
    /**
     * Cursor 0..4 on the main menu; up and down wrap at both ends, and fire maps 0 to options, 1
     * to showPanel with car 1, 2 to settings, 3 to help and 4 to exitApp.
     */
    int mainMenuIndex;
    int dialogTarget;
    /**
     * Cursor 0..6 in the first-run language list, one per name paint draws; fire copies it into
     * Formula's languageIndex.
     */
    int languageIndex;
    /**
     * Wraps between 0 and 1 on the options list; paint does not read it.
     */
    int optionIndex;
    /**
     * Cursor 0..4 over the five settings rows; rows 1 to 3 react to left and right, and rows 0, 3
     * and 4 have their own fire actions.
     */
    int settingsIndex;
    /**
     * Which of the three code characters the up key edits, kept in 0..2 by the right and left
     * handlers.
     */
    int codeCharPos;
    /**
     * 1 after music was switched on through this canvas, 0 after it was switched off; the settings
     * sound row and the back key read it.
     */
    int soundIndex;
    /**
     * Scroll position of the credits list (0..19), and also the selector that fire on the help
     * screen uses to pick a level and music flag.
     */
    int creditsIndex;
    /**
     * Up cycles it downward, wrapping to data[26] - 1; fire stores modeIndex + 1 into data[26] for
     * values 0..2.
     */
    int modeIndex;
    /**
     * Flips between 0 and 1 on each up press while hasCodeMode is set.
     */
    int toggleState;
    /**
     * Index of the first visible help line, 0..35.
     */
    int helpScroll;
    /**
     * Starts true so the first-run prompt opens on the language list; fire clears it and the
     * prompt moves on to the sound question.
     */
    boolean languageMenuOpen;
    boolean codeEditing;
    boolean settingFlag;
    /**
     * Copied from Formula's unlockedAll at construction; while set, fire in the options chain
     * clears it before the mode choice can be confirmed.
     */
    boolean hasCodeMode;
    /**
     * Starts true; fire confirms the chosen mode and clears it, after which fire in options opens
     * car selection.
     */
    boolean choosingMode = true;
    /**
     * 0 or 1 on the first-run sound question; up and down both flip it, and fire with 0 starts the
     * music.
     */
    int soundOptionIndex;
    Image menuPicture;
    Image championshipPicture;
    /**
     * 122 x 95 ARGB buffer drawn behind the menu panel with alpha processing.
     */
    int[] shadowPixels;
    /**
     * stream and fileData are shared by loadResources and loadText; each load replaces them, so
     * they hold only the last file read.
     */
    InputStream stream;
    byte[] fileData;
    StringBuffer textBuffer;
    StringBuffer codeBuffer;
    /**
     * Loading fills indexes 0..124 from the language file; the upper slots stay unset.
     */
    String[] strings;
    /**
     * Working copy of the three code characters; fire writes it back to data[29..31].
     */
    char[] codeChars;

    /**
     * Order matters here: codeChars is filled before codeText is built from it, loadResources runs
     * while loading is true, and mainMenuOpen is forced on afterwards, so the canvas opens on the
     * main menu, or on the title when gameStarted was set.
     */
    public MenuCanvas()
    {
        strings = new String[150];
        codeChars = new char[3];
        setFullScreenMode(true);
        // unlockedAll is consumed in the block below, so the flag is cleared for the next canvas
        // while hasCodeMode keeps it for this one.
        hasCodeMode = Formula.getInstance().unlockedAll;
        languageMenuOpen = true;
        // Each stored byte is cast straight to a char, so every code letter is held as a
        // single-byte character code.
        codeChars[0] = (char) GameSettings.getInstance().data[29];
        codeChars[1] = (char) GameSettings.getInstance().data[30];
        codeChars[2] = (char) GameSettings.getInstance().data[31];
        codeText = new String(codeChars);
        loading = true;
        inOptionsList = true;
        if(Formula.getInstance().unlockedAll)
        {
            hasCodeMode = true;
            Formula.getInstance().unlockedAll = false;
        }
        // Load failures are printed and swallowed, so the canvas still opens, and paint draws with
        // whatever images and strings did load.
        try
        {
            loadResources();
        }
        catch(Exception rex)
        {
            rex.printStackTrace();
        }
        inOptionsList = true;
        Formula.getInstance().debugMode = false;
        loading = false;
        mainMenuOpen = true;
        // gameStarted is consumed: the title shows for this canvas and the flag is cleared for the
        // next one.
        if(Formula.getInstance().gameStarted)
        {
            titleShown = true;
            Formula.getInstance().gameStarted = false;
        }
    }

    /**
     * Rebuilds the strings table for Formula's current language after a language change, repeating
     * the text part of loadResources without touching images. If the file cannot be opened or
     * read, the exception is printed and the table keeps its earlier contents, because the reset
     * comes after the read.
     */
    private void loadText()
        throws Exception
    {
        try {
            stream = this.getClass().getResourceAsStream(
                 "/text" + Formula.getInstance().languageCodes[Formula.getInstance().languageIndex] + ".txt");
            // available() is taken as the full file size, and the array is read in full.
            fileData = new byte[stream.available()];
            new DataInputStream(stream).readFully(fileData);
            stream.close();
            textBuffer = new StringBuffer(new String(fileData, "UTF-8"));
            // Parsing starts at index 1, so the first character of the file never becomes part of
            // any string.
            int pos = 1;
            int count = 0;
            int start = 1;
            // The first split piece overwrites this value, since count starts at 0.
            strings[0] = "" + textBuffer.charAt(1);
            // Indexes 1..124 are cleared so that a shorter file leaves blanks rather than text
            // from the previous language.
            for (int j = 1; j < 0x7d; ++j) {
                strings[j] = "";
            }
            // split the text at '_' separators into up to 125 strings
            while (pos != textBuffer.length() && count != 0x7d) {
                // Example: for "Xab_cd_" the first pass stops at the '_' at index 3 and stores
                // "ab" in strings[0]; the next pass starts at 4, stops at the final '_' at 6 and
                // stores "cd"; pos then reaches the length and the loop ends. The scan also stops
                // at the last character, which is left out of the copied piece.
                while (textBuffer.charAt(pos) != '_' && pos != textBuffer.length() - 1) {
                    ++pos;
                }
                char[] chars = new char[pos - start];
                textBuffer.getChars(start, pos, chars, 0);
                strings[count] = new String(chars);
                ++count;
                // Stepping one past the separator makes the next piece start after it, so two
                // adjacent separators give an empty string.
                ++pos;
                start = pos;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Constructor-time loader for the championship image, the language text table, the background
     * picture and the panel buffer, in that order; any exception is printed, and the resources
     * after the failing step stay unset.
     */
    private void loadResources()
        throws Exception
    {
        // showIntro is consumed here; the constructor sets loading false and mainMenuOpen true
        // afterwards either way.
        if(Formula.getInstance().showIntro)
        {
            loading = false;
            mainMenuOpen = true;
            Formula.getInstance().showIntro = false;
        }
        try
        {
            // Drawn beside the championship entry on the options list.
            championshipPicture = Image.createImage("/res/championship.png");
            stream = this.getClass().getResourceAsStream(
                    "/text" + Formula.getInstance().languageCodes[Formula.getInstance().languageIndex] 
                            + ".txt");
            // Same read and '_' split as loadText; see the trace there.
            fileData = new byte[stream.available()];
            new DataInputStream(stream).readFully(fileData);
            stream.close();
            textBuffer = new StringBuffer(new String(fileData, "UTF-8"));
            int pos = 1;
            int count = 0;
            int start = 1;
            strings[0] = "" + textBuffer.charAt(1);
            for (int j = 1; j < 0x7d; ++j) {
                strings[j] = "";
            }
            // split the text at '_' separators into up to 125 strings
            while (pos != textBuffer.length() && count != 0x7d) {
                while (textBuffer.charAt(pos) != '_' && pos != textBuffer.length() - 1) {
                    ++pos;
                }
                char[] chars = new char[pos - start];
                textBuffer.getChars(start, pos, chars, 0);
                strings[count] = new String(chars);
                ++count;
                ++pos;
                start = pos;
            }
            // The picture file is read whole into bytes so it can be decoded from an offset.
            stream = this.getClass().getResourceAsStream("/res/menu_pic.png");
            fileData = new byte[stream.available()];
            new DataInputStream(stream).readFully(fileData);
            stream.close();
            // the picture data starts after a 100-byte header
            menuPicture = Image.createImage(fileData, 100, fileData.length-100);
            Image currentImage = null;
            Graphics currentGraphics = null;
            // The image only sets the buffer size. Alpha 0x99 is 153 of 255, so the panel covers
            // about 60 percent and lets about 40 percent of the background show through.
            currentImage = Image.createImage(122, 95);
            currentGraphics = currentImage.getGraphics();
            currentGraphics.setColor(0, 0, 0);
            currentGraphics.fillRoundRect(0, 0, 122, 95, 20, 20);
            shadowPixels = new int[currentImage.getWidth() * currentImage.getHeight()];
            // The rounded rectangle read back here is replaced entirely by the loop below, so
            // drawRGB paints a square-cornered translucent block, and paint draws rounded outlines
            // over it.
            currentImage.getRGB(shadowPixels, 0, currentImage.getWidth(), 0, 0, currentImage.getWidth(), 
                    currentImage.getHeight());
            // semi-transparent black backdrop
            for(int i = 0; i < currentImage.getWidth() * currentImage.getHeight(); i++)
                shadowPixels[i] = 0x99000000;
        }
        catch(Exception ex)
        {
             ex.printStackTrace();
        } 
    }

    /**
     * Draws in screen coordinates up to the panel, then moves the origin by (-30, -27), so a
     * screen's text at x 33, y 52 lands at x 3, y 25. The matching translate(30, 27) at the end
     * must stay so the next paint starts from the same origin.
     */
    protected final void paint(Graphics currentGraphics)
    {
        // Anchor 20 is TOP | LEFT.
        currentGraphics.drawImage(menuPicture, 0, 0, 20);
        int i = getHeight();
        currentGraphics.setColor(0, 0, 0);
        // Two 47 x 17 rounded soft-key boxes sit at the bottom corners with their top at height -
        // 20, e.g. y 300 on a 320 px screen.
        currentGraphics.fillRoundRect(0, i - 24 + 6 - 2, 47, 17, 18, 8);
        currentGraphics.setColor(100, 100, 100);
        currentGraphics.drawRoundRect(0, i - 24 + 6 - 2, 47, 17, 18, 8);
        currentGraphics.setColor(230, 230, 230);
        currentGraphics.drawRoundRect(1, i - 23 + 6 - 2, 45, 15, 18, 8);
        currentGraphics.setColor(0, 0, 0);
        currentGraphics.fillRoundRect((getWidth() - 2) - 45 - 2, i - 24 + 6 - 2, 47, 17, 18, 8);
        currentGraphics.setColor(100, 100, 100);
        currentGraphics.drawRoundRect((getWidth() - 2) - 45 - 2, i - 24 + 6 - 2, 47, 17, 18, 8);
        currentGraphics.setColor(230, 230, 230);
        currentGraphics.drawRoundRect((getWidth() - 1) - 45 - 2, i - 23 + 6 - 2, 45, 15, 18, 8);
        currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        currentGraphics.setColor(255, 255, 255);
        // Anchor 33 is BOTTOM | HCENTER, so each label is centred 24 px in from its edge with its
        // bottom at height - 3, the lower edge of the box.
        currentGraphics.drawString(strings[22], 24, i - 6 + 3, 33);
        currentGraphics.drawString(strings[23], getWidth() - 24, i - 6 + 3, 33);
        // The panel top is at y 39 + scrollOffset; it is drawn before the translate, so this y is
        // in screen coordinates.
        currentGraphics.drawRGB(shadowPixels, 0, 122, 4, 59 + scrollOffset + 5 + 2 - 27, 122, 95, true);
        currentGraphics.setColor(130, 130, 130);
        currentGraphics.drawRoundRect(1, 59 + scrollOffset + 5 + 2 - 27, 124, 95, 20, 20);
        currentGraphics.setColor(230, 230, 230);
        currentGraphics.drawRoundRect(3, 61 + scrollOffset + 5 + 2 - 27, 120, 91, 20, 20);
        currentGraphics.translate(-30, -27);
        // Only one of the title, the first-run prompts and the main menu draws; past them,
        // options, settings, help and credits are each checked on their own, and every open one
        // draws.
        if(titleShown)
        {
            currentGraphics.setColor(100, 100, 100);
            currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            currentGraphics.setColor(255, 255, 255);
            currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // data[8] selects between two sets of three title lines; fire uses the same byte to
            // choose showPanel or showCarSelect.
            if(GameSettings.getInstance().data[8] == 0)
            {
                currentGraphics.drawString(strings[16], getWidth() / 2 - 53, 65 + scrollOffset, 20);
                currentGraphics.drawString(strings[17], getWidth() / 2 - 53, 77 + scrollOffset, 20);
                currentGraphics.drawString(strings[18], getWidth() / 2 - 53, 89 + scrollOffset, 20);
            } else
            {
                currentGraphics.drawString(strings[40], getWidth() / 2 - 53, 65 + scrollOffset, 20);
                currentGraphics.drawString(strings[41], getWidth() / 2 - 53, 77 + scrollOffset, 20);
                currentGraphics.drawString(strings[42], getWidth() / 2 - 53, 89 + scrollOffset, 20);
            }
        } else
        if(Formula.getInstance().ready)
        {
            if(languageMenuOpen)
            {
                int l = 0;
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                currentGraphics.drawString("Language", 33, 52, 20);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // The -10 moves both the bar and the names up and is added back at the end of the
                // block. Example: languageIndex 2 puts the bar at 80 - 10 + 24 = 94, just under
                // "Italian" at 92.
                scrollOffset -= 10;
                currentGraphics.setColor(130, 130, 130);
                currentGraphics.fillRect(33, 80 + scrollOffset + 12 * languageIndex - 2 + 2, 121, 10);
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.drawString("English", 58, 78 + scrollOffset, 20);
                currentGraphics.drawString("Russian", 58, 90 + scrollOffset, 20);
                currentGraphics.drawString("Italian", 58, 102 + scrollOffset, 20);
                currentGraphics.drawString("Deutsch", 58, 114 + scrollOffset, 20);
                currentGraphics.drawString("French", 58, 126 + scrollOffset, 20);
                currentGraphics.drawString("Czech", 58, 138 + scrollOffset, 20);
                currentGraphics.drawString("Spanish", 58, 150 + scrollOffset, 20);
                scrollOffset += 10;
            } else
            {
                currentGraphics.setColor(255, 0, 0);
                currentGraphics.setColor(130, 130, 130);
                // Bar y is 67 + 20 * (index + 1): index 0 gives 87 under the first answer at 85,
                // and index 1 gives 107 under the second at 105.
                currentGraphics.fillRect(33, 64 + scrollOffset + 20 * (soundOptionIndex + 1) + 3, 121, 12);
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                currentGraphics.drawString("Sound enable?", 51, 65 + scrollOffset + 3, 20);
                currentGraphics.drawString(strings[6], 51, 85 + scrollOffset, 20);
                currentGraphics.drawString(strings[7], 51, 105 + scrollOffset, 20);
            }
        } else
        if(mainMenuOpen)
        {
            currentGraphics.setColor(230, 230, 230);
            currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            currentGraphics.drawString(strings[8], 33, 52, 20);
            // Lowers the whole menu by 8 px; undone at the end of the block. Rows step 16 px
            // because each y subtracts 4 more than the one before, and the bar at 68 + 16 * index
            // sits 3 px below its row, e.g. index 3 gives the bar at 116 under the row at 113.
            currentGraphics.translate(0, 8);
            currentGraphics.setColor(255, 0, 0);
            currentGraphics.setColor(130, 130, 130);
            currentGraphics.fillRect(33, 64 + scrollOffset + 16 * mainMenuIndex + 4, 121, 10);
            currentGraphics.setColor(255, 255, 255);
            currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // data[10] picks the label of the first row; fire on the championship entry sets it to
            // 0.
            if(GameSettings.getInstance().data[10] == 1)
                currentGraphics.drawString(strings[0], 51, 65 + scrollOffset, 20);
            else
                currentGraphics.drawString(strings[12], 51, 65 + scrollOffset, 20);
            currentGraphics.drawString(strings[1], 51, 85 + scrollOffset - 4, 20);
            currentGraphics.drawString(strings[2], 51, 105 + scrollOffset - 8, 20);
            currentGraphics.drawString(strings[3], 51, 125 + scrollOffset - 12, 20);
            currentGraphics.drawString(strings[4], 51, 145 + scrollOffset - 16, 20);
            currentGraphics.setColor(255, 255, 255);
            currentGraphics.translate(0, -8);
        } else
        {
        	if(optionsOpen && inOptionsList)
            {
                currentGraphics.setColor(230, 230, 230);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                currentGraphics.drawString(strings[0], 33, 52, 20);
                currentGraphics.drawImage(championshipPicture, 30, 81, 20);
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.drawString(strings[0], 64, 88, 20);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                currentGraphics.drawString(strings[26], 64, 106, 20);
                currentGraphics.drawString(strings[27], 64, 120, 20);
                currentGraphics.drawString(strings[28], 64, 134, 20);
                // strings[32] is an extra line drawn only when the language index is 3.
                if(Formula.getInstance().languageIndex == 3)
                    currentGraphics.drawString(strings[32], 64, 148, 20);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            }
            if(settingsOpen)
            {
                currentGraphics.setColor(100, 100, 100);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                currentGraphics.setColor(255, 0, 0);
                currentGraphics.setColor(130, 130, 130);
                // The bar at 76 + 15 * settingsIndex sits 3 px below its row at 73 + 15 *
                // settingsIndex (both plus scrollOffset), e.g. row 2 gives the bar at 106 and the
                // text at 103.
                currentGraphics.fillRect(33, 74 + 15 * settingsIndex - 9 + scrollOffset + 3 + 8, 121, 12);
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                currentGraphics.drawString(strings[15], 38, 65 + scrollOffset + 8, 20);
                // Strings 6 and 7 are the yes and no labels. soundIndex is 1 while the music plays,
                // and the row 2 option reads yes at index 0.
                currentGraphics.drawString(strings[29] + ": " + strings[7 - soundIndex], 38, 80 + scrollOffset + 8, 20);
                // menuIndex 0 shows strings[6] and menuIndex 1 shows strings[7].
                currentGraphics.drawString(strings[31] + ": " + strings[6 + Formula.getInstance().menuIndex], 38 ,95 + scrollOffset + 8, 20);
                currentGraphics.drawString(strings[5], 38, 110 + scrollOffset + 8, 20);
                currentGraphics.drawString(strings[10], 38, 125 + scrollOffset + 8, 20);
                currentGraphics.setColor(255, 0, 0);
                currentGraphics.setColor(255, 255, 255);
            }
            if(helpOpen)
            {
                currentGraphics.setColor(100, 100, 100);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Line k is placed at 65 + 12 * (k - helpScroll) and drawn only between 65 and
                // 149, a window of eight lines; e.g. helpScroll 3 shows k = 3..10, which is
                // strings[86..93]. The window test leaves scrollOffset out, while the draw adds
                // it.
                for(int k = 0; k < 35; k++)
                    if(74 + k * 12 - 9 - 12 * helpScroll >= 65 && 74 + k * 12 - 9 - 12 * helpScroll <= 149)
                        currentGraphics.drawString(strings[83 + k], 35, 74 + k * 12 - 9 - 12 * helpScroll + scrollOffset, 20);

            }
            if(creditsOpen)
            {
                currentGraphics.setColor(100, 100, 100);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for(int l1 = 0; l1 < 19; l1++)
                    if(74 + l1 * 12 - 9 - 12 * creditsIndex >= 65 && 74 + l1 * 12 - 9 - 12 * creditsIndex <= 149)
                        currentGraphics.drawString(strings[64 + l1], 35, 74 + l1 * 12 - 9 - 12 * creditsIndex + scrollOffset, 20);

            }
        }
        currentGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        currentGraphics.setColor(255, 255, 255);
        currentGraphics.setColor(255, 0, 0);
        currentGraphics.setColor(0, 0, 0);
        // Restores the origin moved at the start of paint.
        currentGraphics.translate(30, 27);
    }

    public final void keyReleased(int keyCode)
    {
    }

    /**
     * Each press runs through six separate key-group checks. Within fire and back, the order of
     * the screen blocks decides whether a flag set earlier in the same call also triggers a later
     * block.
     */
    public final void keyPressed(int keyCode)
    {
        // Right group: -62, KEY_NUM6 or -4.
        if((keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) && !loading && !dialogOpen && !mainMenuOpen)
        {
            if(optionsOpen && !inOptionsList && codeCharPos < 2)
                codeCharPos = codeCharPos + 1;
            if(settingsOpen)
            {
                // Right and left apply the same flip to row 1, so either key toggles the music.
                if(settingsIndex == 1)
                    if(soundIndex == 0)
                    {
                        soundIndex = 1;
                        Formula.getInstance().musicOn = true;
                        Formula.getInstance().playMusic();
                    } else
                    {
                        soundIndex = 0;
                        Formula.getInstance().musicOn = false;
                        Formula.getInstance().stopMusic();
                    }
                if(settingsIndex == 2)
                {
                    if(Formula.getInstance().menuIndex == 0)
                        Formula.getInstance().menuIndex = 1;
                    else
                        Formula.getInstance().menuIndex = 0;
                }
                if(settingsIndex == 3)
                {
                    // The index stops at 6, the last of the seven entries; the choice is saved in
                    // data[13], and the strings table is reloaded so the settings labels change at
                    // once.
                    if(Formula.getInstance().languageIndex < 6)
                        Formula.getInstance().languageIndex = Formula.getInstance().languageIndex + 1;
                    GameSettings.getInstance().data[13] = (byte)Formula.getInstance().languageIndex;
                    GameSettings.getInstance().save();
                    try
                    {
                        loadText();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Down group: -60, KEY_NUM8 or -2. While ready is set it moves within the first-run
        // prompts; otherwise it moves the cursor of the open screen.
        if(keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2)
            if(Formula.getInstance().ready)
            {
                if(languageMenuOpen)
                {
                    if(languageIndex < 6)
                        languageIndex = languageIndex + 1;
                    else
                        languageIndex = 0;
                } else
                if(soundOptionIndex == 0)
                    soundOptionIndex = soundOptionIndex + 1;
                else
                    soundOptionIndex = soundOptionIndex - 1;
            } else
            if(!Formula.getInstance().ready)
                if(mainMenuOpen)
                {
                    if(mainMenuIndex < 4)
                        mainMenuIndex = mainMenuIndex + 1;
                    else
                        mainMenuIndex = 0;
                } else
                {
                    if(optionsOpen && inOptionsList)
                    {
                        if(optionIndex < 1)
                            optionIndex = optionIndex + 1;
                        else
                            optionIndex = 0;
                    }
                    if(settingsOpen)
                        if(settingsIndex < 4)
                            settingsIndex = settingsIndex + 1;
                        else
                            settingsIndex = 0;
                    // helpScroll stops at 35, one past the last line index 34, where the window is
                    // empty.
                    if(helpOpen && helpScroll < 35)
                        helpScroll = helpScroll + 1;
                    if(creditsOpen && creditsIndex < 19)
                        creditsIndex = creditsIndex + 1;
                }
        // Up group: -59, KEY_NUM2 or -1.
        if(keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1)
            if(Formula.getInstance().ready)
            {
                if(languageMenuOpen)
                {
                    if(languageIndex > 0)
                        languageIndex = languageIndex - 1;
                    else
                        languageIndex = 6;
                } else
                if(soundOptionIndex == 0)
                    soundOptionIndex = soundOptionIndex + 1;
                else
                    soundOptionIndex = soundOptionIndex - 1;
            } else
            if(!Formula.getInstance().ready)
                if(mainMenuOpen)
                {
                    if(mainMenuIndex > 0)
                        mainMenuIndex = mainMenuIndex - 1;
                    else
                        mainMenuIndex = 4;
                } else
                {
                    if(optionsOpen)
                    {
                        if(inOptionsList)
                        {
                            if(optionIndex > 0)
                                optionIndex = optionIndex - 1;
                            else
                                optionIndex = 1;
                        } else
                        {
                            if(choosingMode)
                            {
                                if(modeIndex > 0)
                                    modeIndex = modeIndex - 1;
                                else
                                    modeIndex = GameSettings.getInstance().data[26] - 1;
                            }
                            if(codeEditing)
                            {
                                // codeChars is refreshed from codeText before editing; the letter
                                // drops by one and stops at 'a', e.g. 'c', 'b', 'a', 'a'.
                                codeBuffer = new StringBuffer(codeText);
                                codeBuffer.getChars(0, 3, codeChars, 0);
                                if(codeChars[codeCharPos] > 'a')
                                    codeChars[codeCharPos] = (char)(codeChars[codeCharPos] - 1);
                                codeText = new String(codeChars);
                            }
                            if(hasCodeMode)
                                if(toggleState == 0)
                                    toggleState = 1;
                                else
                                    toggleState = 0;
                        }
                    }
                    if(settingsOpen)
                        if(settingsIndex > 0)
                            settingsIndex = settingsIndex - 1;
                        else
                            settingsIndex = 4;
                    if(helpOpen)
                    {
                        // On the help screen up also lowers creditsIndex, which fire then uses to
                        // choose the level; down does not raise it here.
                        if(creditsIndex > 0)
                            creditsIndex = creditsIndex - 1;
                        if(helpScroll > 0)
                            helpScroll = helpScroll - 1;
                    }
                    if(creditsOpen && creditsIndex > 0)
                        creditsIndex = creditsIndex - 1;
                }
        // Left group: -61, KEY_NUM4 or -3. It mirrors right, with the language stepping down and
        // stopping at 0.
        if((keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) && !loading && !dialogOpen && !mainMenuOpen)
        {
            if(optionsOpen && !inOptionsList && codeCharPos > 0)
                codeCharPos = codeCharPos - 1;
            if(settingsOpen)
            {
                if(settingsIndex == 1)
                {
                    if(soundIndex == 0)
                    {
                        soundIndex = 1;
                        Formula.getInstance().musicOn = true;
                        Formula.getInstance().playMusic();
                    } else
                    {
                        soundIndex = 0;
                        Formula.getInstance().musicOn = false;
                        Formula.getInstance().stopMusic();
                    }
                }
                if(settingsIndex == 2)
                {
                    if(Formula.getInstance().menuIndex == 0)
                        Formula.getInstance().menuIndex = 1;
                    else
                        Formula.getInstance().menuIndex = 0;
                }
                if(settingsIndex == 3)
                {
                    if(Formula.getInstance().languageIndex > 0)
                        Formula.getInstance().languageIndex = Formula.getInstance().languageIndex - 1;
                    GameSettings.getInstance().data[13] = (byte)Formula.getInstance().languageIndex;
                    GameSettings.getInstance().save();
                    try
                    {
                        loadText();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Fire group: -26, KEY_NUM5, -5 or -7. The else-if chain handles one of the title,
        // first-run prompts, dialog and main menu per press; past those, options, settings and
        // help are checked one after another.
        if(keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7)
        {
            if(titleShown)
            {
                if(GameSettings.getInstance().data[8] == 0)
                    Formula.getInstance().showPanel();
                else
                    Formula.getInstance().showCarSelect();
            } else
            if(Formula.getInstance().ready)
            {
                if(languageMenuOpen)
                {
                    if(languageIndex < 7)
                        Formula.getInstance().languageIndex = languageIndex;
                    GameSettings.getInstance().data[13] = (byte)languageIndex;
                    // data[12] is cleared along with the language choice; the text reloads at once
                    // so the sound question shows in the chosen language.
                    GameSettings.getInstance().data[12] = 0;
                    GameSettings.getInstance().save();
                    languageMenuOpen = false;
                    try
                    {
                        loadText();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    // Clearing ready ends the first-run prompts, so paint falls through to the
                    // main menu while mainMenuOpen is still set.
                    Formula.getInstance().ready = false;
                    if(soundOptionIndex == 0)
                    {
                        Formula.getInstance().musicOn = true;
                        Formula.getInstance().playMusic();
                        // soundIndex 1 makes the settings sound row read as on.
                        soundIndex = 1;
                    } else
                    {
                        Formula.getInstance().musicOn = false;
                    }
                }
            } else
            if(dialogOpen)
            {
                dialogOpen = false;
                mainMenuOpen = true;
                // dialogTarget 0 forces music on; otherwise the earlier musicOn value decides
                // whether it restarts.
                if(dialogTarget == 0)
                    Formula.getInstance().musicOn = true;
                if(Formula.getInstance().musicOn)
                    Formula.getInstance().playMusic();
            } else
            if(mainMenuOpen)
            {
                Formula.getInstance().ready = false;
                if(mainMenuIndex == 0)
                    optionsOpen = true;
                // Row 1 skips the options screen: championship is cleared, paused is set, car 1 is
                // chosen, and showPanel is called.
                if(mainMenuIndex == 1)
                {
                    Formula.getInstance().championship = false;
                    inOptionsList = false;
                    optionsOpen = false;
                    Formula.getInstance().championship = false;
                    Formula.getInstance().paused = true;
                    Formula.getInstance().currentcar = 1;
                    Formula.getInstance().showPanel();
                }
                if(mainMenuIndex == 2)
                    settingsOpen = true;
                if(mainMenuIndex == 3)
                    helpOpen = true;
                if(mainMenuIndex == 4)
                    Formula.exitApp();
                // Cleared after any choice, including exit.
                mainMenuOpen = false;
            } else
            {
                if(optionsOpen)
                {
                    // Advances one step per press. From the list it starts a championship through
                    // showCarSelect; otherwise it first commits an edited code, then clears
                    // hasCodeMode, then confirms the mode, and only after these calls
                    // showCarSelect.
                    if(inOptionsList)
                    {
                        GameSettings.getInstance().data[10] = 0;
                        inOptionsList = false;
                        optionsOpen = false;
                        Formula.getInstance().championship = true;
                        Formula.getInstance().showCarSelect();
                    } else
                    if(codeEditing)
                    {
                        codeEditing = false;
                        // The three letters go into data[29..31], the same bytes the constructor
                        // reads them from.
                        GameSettings.getInstance().data[29] = (byte)codeChars[0];
                        GameSettings.getInstance().data[30] = (byte)codeChars[1];
                        GameSettings.getInstance().data[31] = (byte)codeChars[2];
                    } else
                    if(hasCodeMode)
                        hasCodeMode = false;
                    else
                    if(choosingMode)
                    {
                        choosingMode = false;
                        // modeIndex 0..2 is stored as 1..3; any other value leaves data[26] as it
                        // was.
                        if(modeIndex == 0)
                            GameSettings.getInstance().data[26] = 1;
                        if(modeIndex == 1)
                            GameSettings.getInstance().data[26] = 2;
                        if(modeIndex == 2)
                            GameSettings.getInstance().data[26] = 3;
                    } else
                    {
                        Formula.getInstance().showCarSelect();
                    }
                }
                if(settingsOpen)
                {
                    // Row 0 resets the data: bytes from index 2 to the end take their defaults
                    // while bytes 0 and 1 are kept, level follows the reset data[8], the current
                    // language stays in data[13], and the data is saved.
                    if(settingsIndex == 0)
                    {
                        for(int j = 2; j < GameSettings.getInstance().data.length; j++)
                            GameSettings.getInstance().data[j] = (byte)GameSettings.getInstance().defaults[j];

                        Formula.getInstance().level = GameSettings.getInstance().data[8];
                        GameSettings.getInstance().data[12] = 0;
                        GameSettings.getInstance().data[13] = (byte)Formula.getInstance().languageIndex;
                        GameSettings.getInstance().save();
                    }
                    if(settingsIndex == 3)
                    {
                        if(settingFlag)
                            settingFlag = false;
                        else
                        if(!settingFlag)
                            settingFlag = true;
                    }                      
                    // Row 4 opens credits; every other row, including 0 and 3, returns to the main
                    // menu after its action.
                    if(settingsIndex == 4)                    
                    {
                        creditsOpen = true;
                        settingsOpen = false;
                    } else
                    {
                        settingsOpen = false;
                        mainMenuOpen = true;  
                    }                    
                }

                // Closing help picks the level as creditsIndex % 3 + 1 for indices 0..8 and sets
                // musicLoaded only for 3..5, e.g. 4 gives level 2 with musicLoaded true; other
                // values leave both unchanged.
                if(helpOpen)
                {
                    helpOpen = false;
                    mainMenuOpen = true;
                    if(creditsIndex == 0)
                    {
                        Formula.getInstance().level = 1;
                        Formula.getInstance().musicLoaded = false;
                    }
                    if(creditsIndex == 1)
                    {
                        Formula.getInstance().level = 2;
                        Formula.getInstance().musicLoaded = false;
                    }
                    if(creditsIndex == 2)
                    {
                        Formula.getInstance().level = 3;
                        Formula.getInstance().musicLoaded = false;
                    }
                    if(creditsIndex == 3)
                    {
                        Formula.getInstance().level = 1;
                        Formula.getInstance().musicLoaded = true;
                    }
                    if(creditsIndex == 4)
                    {
                        Formula.getInstance().level = 2;
                        Formula.getInstance().musicLoaded = true;
                    }
                    if(creditsIndex == 5)
                    {
                        Formula.getInstance().level = 3;
                        Formula.getInstance().musicLoaded = true;
                    }
                    if(creditsIndex == 6)
                    {
                        Formula.getInstance().level = 1;
                        Formula.getInstance().musicLoaded = false;
                    }
                    if(creditsIndex == 7)
                    {
                        Formula.getInstance().level = 2;
                        Formula.getInstance().musicLoaded = false;
                    }
                    if(creditsIndex == 8)
                    {
                        Formula.getInstance().level = 3;
                        Formula.getInstance().musicLoaded = false;
                    }
                }
            }
        }
        // Back: -6. It is ignored while loading, in a dialog or on the main menu.
        if(keyCode == -6)
        {
            if(loading)
                return;
            if(dialogOpen)
                return;
            if(mainMenuOpen)
                return;
            if(optionsOpen && inOptionsList)
            {
                optionsOpen = false;
                mainMenuOpen = true;
            }
            if(settingsOpen)
            {
                // For rows 0..2, soundLoaded becomes true when soundIndex is 0 or 1 and false when
                // it is 2.
                if(settingsIndex == 0 || settingsIndex == 1 || settingsIndex == 2)
                {
                    if(soundIndex == 0)
                        Formula.getInstance().soundLoaded = true;
                    if(soundIndex == 1)
                        Formula.getInstance().soundLoaded = true;
                    if(soundIndex == 2)
                        Formula.getInstance().soundLoaded = false;
                }
                settingsOpen = false;
                mainMenuOpen = true;
            }
            if(helpOpen)
            {
                helpOpen = false;
                mainMenuOpen = true;
            }
            // This block comes after the settings block, so returning to settings here does not
            // also close settings in the same press.
            if(creditsOpen)
            {
                creditsOpen = false;
                settingsOpen = true;
            }
        }
    }

}
