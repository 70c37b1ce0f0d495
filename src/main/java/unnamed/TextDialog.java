/*
 * Lays out and draws Chinese game text in two independent ways: a clipped, scrollable text area
 * and a centred modal box with optional buttons, plus string tables for stats, tutorial lines,
 * characters, tracks and menus. For the text area, show stores the text and geometry and marks the
 * layout dirty; the next render rebuilds per-row records through wrapLine and then draws only the
 * rows inside the scroll window, while scroll and canScrollUp/canScrollDown read the contentHeight
 * that render computes. For the box, showOptions or showText wraps the text into wrappedLines with
 * wrapText, paintBox draws it each frame, handleInput advances the open animation and reacts to
 * keys, and close resets the state and clears Game.dialogOpen. All state is static, so only one
 * text area and one box exist at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextDialog {
    /**
     * Left edge of the text area; show always sets it to 15, and render adds each row's alignment
     * offset to it.
     */
    private static int textX;
    public static int textY;              // Y position of text area
    private static int textWidth;         // Wrap width for text
    public static int viewHeight;         // Visible height of text area
    private static int textColor;         // Text color
    /**
     * Text laid out by render; the offsets stored in lineInfo index into this string's characters,
     * so it must not change without a new show, which marks the layout dirty.
     */
    private static String text;
    private static int contentHeight;     // Total scrollable height
    private static int scrollOffset;      // Current scroll position
    private static short[][] lineInfo = new short[5][4];    // [startIndex, length, width, xOffset] per line
    /**
     * Number of valid rows at the front of lineInfo; render resets it to 0 before each relayout,
     * and wrapLine appends rows after it.
     */
    private static int lineCount;
    private static int alignment;         // 0=left, 1=center, 2=right
    /**
     * Starts true and is set by show, so the first render after any show rebuilds lineInfo and
     * contentHeight before drawing.
     */
    private static boolean layoutDirty = true;

    /**
     * Characters that end a piece in wrapText; each piece runs up to and including the first of
     * these.
     */
    private static char[] breakChars = {'\n', ' ', '@'};
    /**
     * First-choice split points inside a piece too wide for a whole line; the split falls just
     * after the last one that still fits.
     */
    private static char[] hyphenChars = {'-', ':', '/', '.'};
    /**
     * Second-choice split points, tried only when no hyphenChars entry fits on the line.
     */
    private static char[] punctuationChars = {',', '?', ';', '!'};

    public static int animTicks; // dialog open animation ticks; the box grows while <= 4
    /**
     * Wrapped lines of the box; null after close, and showOptions and showText rebuild it only
     * while it is null.
     */
    private static String[] wrappedLines;
    private static byte iconId;
    private static byte dialogType; // 0=scrollable, 5=title, 1=OK, 2=yes/no, 3=confirm/cancel, 4=slot
    /**
     * How many wrapped lines fit in the box at once; for button types one row is reserved below
     * them.
     */
    private static int visibleLines;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Index of the top wrapped line shown; handleInput pages it by visibleLines.
     */
    private static int firstLine;

    // --- String constant tables ---
    // Stat labels
    public static final String[] statLabels = {"速度", "加速", "灵活", "坚固", "氮气"};

    public static final String[] EMPTY_TEXTS_RESET = null;

    // Tutorial dialogue
    public static final String[] tutorialLines = {"我来介绍一下比赛的基本规则吧。大雄，你可要听好呦！", "知道了，开始吧。", "看到上方的信号灯了吗？当信号灯上的绿灯亮起时，比赛就会正式开始啦！", "这样啊！和马路上的信号灯规则差不多嘛！", "的确如此！在绿灯亮起的一刹那按下【2】键，即可触发超级起跑。大雄，现在就来试一试吧。", "大雄，注意啦！前面的路况出现了变化，快根据操作提示，调整赛车的前进方向吧！", "每次前方出现弯道时，都会出现转向提示。大雄，根据转向提示进行实际操作一下吧。", "看到时速表了吗？当里面的指针指向红色区域时，说明你已经进入了高速行驶状态，此时进入弯道，按【5】键即可触发漂移。", "大雄，我要追上来啦！每当有对手从后面接近时，屏幕中就会出现后视镜，让你了解身后的状况。", "哇！哆啦A梦，你的速度好快呀！", "哈哈，那是因为我使用了氮气加速呀！", "氮气加速？", "是呀！看到屏幕下方的氮气槽了吧，里面的能量条一旦超过触发标识线，即可按【2】键释放氮气进行加速了。", "那么说我现在也可以释放氮气加速了？", "没错！你氮气槽中的能量足够释放氮气加速了。现在就来试试吧。", "你学的很快嘛，大雄。基本的操作就是这样了，是否还有不明白的地方，需要我重新介绍一遍呢？"};

    public static final String[] characterNames = {"哆啦A梦", "大雄", "胖虎", "小夫"};

    // Track/location names
    public static final String[] trackNames = {"奇花林", "太阳神庙", "极地冰原", "太空站", "回旋滑坡", "冰峰谷", "月影之殿", "蘑菇洞穴", "星际走廊", "熊猫乐园", "企鹅岛", "UFO墓场", "黄金殿堂", "霜之峡谷", "松林谷", "神之殿"};

    // Menu item names
    public static final String[] menuItems = {"故事模式", "开始游戏", "金币模式", "QQ挑战赛", "荣誉殿堂", "车手排行榜", "游戏设置", "游戏帮助", "关于游戏", "退出游戏", "继续游戏", "重启本关", "回主菜单", "更多游戏", "奖励评定"};

    // Tables that are built at class load but never read
    static {
        int[] bitMasks = {128, 64, 32, 16, 8, 4, 2, 1};
        int[][] colorPalette = {
            {0xFFEE7E, 0xFFEE7E, 0xFFEE7E, 0xFFEE7E, 0xFFEE7E, 0xFFEE7E, 0xFFAA25, 0xFFAA25, 0xFFAA25, 0xFFAA25, 0xFFAA25, 0xFFAA25},
            {0x29D7EF, 0x29D7EF, 0x29D7EF, 0x29D7EF, 0x29D7EF, 0x29D7EF, 0x008AFF, 0x008AFF, 0x008AFF, 0x008AFF, 0x008AFF, 0x008AFF},
            {0xF9C8FF, 0xF9C8FF, 0xF9C8FF, 0xF9C8FF, 0xF9C8FF, 0xF9C8FF, 0xEB3EFF, 0xEB3EFF, 0xEB3EFF, 0xEB3EFF, 0xEB3EFF, 0xEB3EFF},
            {0x7EFF00, 0x7EFF00, 0x7EFF00, 0x7EFF00, 0x7EFF00, 0x7EFF00, 0x5BB900, 0x5BB900, 0x5BB900, 0x5BB900, 0x5BB900, 0x5BB900},
            {0x00FFFC, 0x00FFFC, 0x00FFFC, 0x00FFFC, 0x00FFFC, 0x00FFFC, 0x39C2CE, 0x39C2CE, 0x39C2CE, 0x39C2CE, 0x39C2CE, 0x39C2CE}
        };
        String[] itemNames = {"温泉围绳", "通行圈", "空气砖块制造机", "定时炸弹表", "绝对安全伞", "超级万能电池", "追踪导弹", "空气炮", "暂停表", "芭蕉扇"};
        String[] helpTexts = {"大雄向伙伴们炫耀自己的遥控车，却被大家嘲笑是“只会玩儿童玩具的幼稚家伙”。委屈的大雄在哆啦A梦和哆啦美的帮助下，借助神奇的秘密道具，成功举办了一场车赛……\n \n哆啦A梦经典人物全聚首，共同打造别开生面的顶级赛事。多种模式带来不同挑战，十种秘密道具让你领略哆啦A梦世界的神奇，六种赛车体验不同风格，升级系统让你日趋完美，更有氮气、漂移系统，助你续写指间飞车的传奇！",
                "4/方向左：向左转\n \n6/方向右：向右转\n \n2/方向上：氮气加速\n \n8/方向下：刹车\n \n比赛中按住5/中键：漂移\n \n1：使用道具\n \n3：使用道具\n \n左软键：确定/菜单\n \n右软键：返回\n \n中键/5键：确认",
                "哆啦A梦：专属道具是【成倍增长液】，比赛中每次获得的道具数量X2。\n \n大雄：专属道具是【安慰仪】，每次受到攻击伤害时，可获得金钱安慰。\n \n哆啦美：专属道具是【暂时提高性能喷剂】，使用道具效果增强25%。\n \n静香：专属道具是【马上行动枪】，赛车失控后以最快速度恢复正常。\n \n胖虎：专属道具是【反作用力披风】，受到对手冲撞时可将效果反作用于对手。\n \n小夫：专属道具是【坚固丸】，【坚固】属性效果加成50%。",
                "速度：赛车所能达到的最大时速。\n \n加速：赛车提升速度的能力。\n \n操控：赛车转向对速度影响的强度。\n \n坚固：赛车车体防撞的能力，同时还可增强碰撞抢道的能力。\n \n氮气：提升氮气的总量上限以及在比赛中的增长率。",
                "温泉围绳：在赛道上形成一个温泉，路过的赛车会掉进水中。\n \n通行圈：穿过通行圈，瞬间从第一名的身后出现。\n \n空气砖块制造机：可制造出透明砖块，放置在赛道上阻碍赛车前进。\n \n定时炸弹表：吸附在路过的赛车上并开始倒计时，计时为0时产生爆炸，可通过接触其他赛车将该道具转移出去。\n \n绝对安全伞：一定时间内，保护角色不会受到任何攻击。\n \n超级万能电池：使赛车在一定时间内以140%的最大时速前进。\n \n追踪导弹：自动追踪并炸翻第一名对手的赛车。\n \n空气炮：发射一颗空气炮弹，沿直线攻击前方目标，击中后造成目标时速瞬间降低为0。\n \n暂停表：一定时间内，使全部对手停止行动。\n \n芭蕉扇：制造出旋风，将所有对手刮至空中，使其短时间内无法前进。"};
        String[] helpTitles = {"游戏简介", "操作说明", "角色介绍", "属性说明", "道具说明"};
        String[] helpTextsShort = {"大雄向伙伴们炫耀自己的遥控车，却被大家嘲笑是“只会玩儿童玩具的幼稚家伙”。委屈的大雄在哆啦A梦和哆啦美的帮助下，借助神奇的秘密道具，成功举办了一场车赛……\n \n哆啦A梦经典人物全聚首，共同打造别开生面的顶级赛事。多种模式带来不同挑战，秘密道具让你领略哆啦A梦世界的神奇，六种赛车体验不同风格，升级系统让你日趋完美，更有氮气加速系统，助你续写指间飞车的传奇。",
                "4/方向左：向左转\n \n6/方向右：向右转\n \n2/方向上：氮气加速\n \n8/方向下：刹车\n \n1：使用道具\n \n3：使用道具\n \n左软键：确定/菜单\n \n右软键：返回\n \n中键/5键：确认",
                "哆啦A梦：专属道具是【成倍增长液】，比赛中每次获得的道具数量X2。\n \n大雄：专属道具是【安慰仪】，每次受到攻击伤害时，可获得金钱安慰。\n \n哆啦美：专属道具是【暂时提高性能喷剂】，使用道具效果增强25%。\n \n静香：专属道具是【马上行动枪】，赛车失控后以最快速度恢复正常。\n \n胖虎：专属道具是【反作用力披风】，受到对手冲撞时可将效果反作用于对手。\n \n小夫：专属道具是【坚固丸】，【坚固】属性效果加成50%。",
                "速度：赛车所能达到的最大时速。\n \n加速：赛车提升速度的能力。\n \n操控：赛车转向对速度影响的强度。\n \n坚固：赛车车体防撞的能力，同时还可增强碰撞抢道的能力。\n \n氮气：提升氮气的总量上限以及在比赛中的增长率。",
                "空气砖块制造机：可制造出透明砖块，放置在赛道上阻碍赛车前进。\n \n通行圈：穿过通行圈，瞬间从第一名的身后出现。\n \n超级万能电池：使赛车在一定时间内以140%的最大时速前进。\n \n追踪导弹：自动追踪并炸翻第一名对手的赛车。\n \n空气炮：发射一颗空气炮弹，沿直线攻击前方目标，击中后造成目标时速瞬间降低为0。\n \n暂停表：一定时间内，使全部对手停止行动。"};
        String[] itemDescs = {"您得到了超级万能电池，按道具栏对应按键进行操作使用后，可在一定时间内高速行驶", "您得到了温泉围绳，使用后可在赛道上布置温泉陷阱", "您得到了通行圈，使用后可通过通行圈到达第一名的身后，实现瞬间超越", "您得到了空气砖块制造机，使用后可在赛道上布置空气砖块障碍", "您得到了定时炸弹表，使用后可放置于赛道，对手拾取后开始爆炸倒计时", "您得到了绝对安全伞，使用后在一定时间内可不受任何攻击", "您得到了追踪导弹，使用后可炸飞第一名对手的赛车", "您得到了空气炮，使用后可发射子弹沿直线攻击对手赛车", "您得到了暂停表，使用后可在一定时间内使全部对手和计时器停止行动", "您得到了芭蕉扇，使用后可制造出旋风将所有对手刮至空中"};
        String[] resultLabels = {"比赛：", null, "奖杯：", "称号：", "合计："};
        String[] perkTexts = {"安慰仪", "每次受到攻击伤害时，可获得金钱安慰", "成倍增长液", "比赛中每次获得的道具数量X2", "暂时提高性能喷剂", "使用道具效果增强25%", "马上行动枪", "赛车失控后以最快速度恢复正常", "反作用力披风", "受到对手冲撞时可将效果反作用于对手", "坚固丸", "【坚固】属性效果加成50%"};
        String[] actionWords = {"掉入", "使用了", "撞上了", "被", "炸飞", "发射的", "击中了", "防御了"};
        String[] summaryLabels = {"完成比赛 ", "获得冠军", "完成漂移 ", "使用道具 ", "升级次数 ", "使用氮气 ", "金币数 "};
    }

    /**
     * Starts a new text area at the fixed position (15, 57) in black; the width becomes the wrap
     * width, and contentHeight is cleared so a non-positive height stays 0 until render lays the
     * text out.
     */
    public static void show(String text1, int width, int viewHeight1, int extra1, int extra2, int extra3) {
        text = text1;
        textX = 15;
        textY = 57;
        textWidth = width;
        layoutDirty = true;
        contentHeight = 0;
        setViewHeight(viewHeight1);
        textColor = 0;
    }

    /**
     * Also moves the view back to the top, so every relayout in render resets the scroll position.
     */
    private static void setViewHeight(int h) {
        // A non-positive height means the view shows the whole text. show clears contentHeight,
        // so such a height stays 0 until render lays the text out and calls this again.
        viewHeight = h > 0 ? h : contentHeight;
        scrollOffset = 0;
    }

    /**
     * Does nothing while the whole text fits (viewHeight greater than contentHeight), which
     * includes any call before the first render when a positive height was given.
     */
    public static void scroll(int delta) {
        if (viewHeight > contentHeight) return;
        // Clamps to the last full window: with contentHeight 160 and viewHeight 64 the limit is
        // 96, so scrolling by +40 from 80 stops at 96.
        if ((scrollOffset += delta) >= contentHeight - viewHeight) scrollOffset = contentHeight - viewHeight;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    /**
     * Recomputes the x offset of every laid-out row from its measured width; any value other than
     * 1 or 2 aligns left. render calls it again after each relayout, so it may be called before
     * the text exists.
     */
    public static void setAlignment(int alignment1) {
        alignment = alignment1;
        int lineIndex = lineCount;
        while (--lineIndex >= 0) {
            // For a wrap width of 120 and a row 90 px wide, centring gives (120-90)/2 = 15 and
            // right alignment gives 30.
            lineInfo[lineIndex][3] = alignment == 1 ? (short)((textWidth - lineInfo[lineIndex][2]) / 2) :
                                     (alignment == 2 ? (short)(textWidth - lineInfo[lineIndex][2]) : (short)0);
        }
    }

    /**
     * Splits chars[start, end) into rows no wider than textWidth, appending one lineInfo record
     * per row. An empty range adds no row, so blank lines between newlines produce no empty row.
     */
    private static void wrapLine(char[] chars, int start, int end) {
        int width = textWidth;
        int stop;
        for(int from = start; from < end; from = stop) {
            int lo = from;
            int hi;
            // The search starts with at most width/2 characters, so a row never holds more
            // characters than half the wrap width in pixels.
            stop = hi = end > from + (width >> 1) ? from + (width >> 1) : end;
            // Binary search on the character count: a prefix narrower than the width raises the
            // lower bound, a wider one lowers the upper bound, and an exact fit ends early. With 6
            // px characters and width 100 the counts tried are 50, 25, 12, 18, 15, 16, 17, ending
            // at 16 characters (96 px).
            while(lo < stop && stop <= hi) {
                int w;
                if((w = GameCanvas.font.charsWidth(chars, from, stop - from)) < width) {
                    lo = stop;
                    stop = stop + hi >> 1;
                } else if(w <= width) break;
                else {
                    hi = stop;
                    stop = lo + hi >> 1;
                }
            }
            int adjust = 0;
            // If the row does not end the range, it prefers to end at a space: a space right at
            // the cut is consumed, otherwise the last space within the final third of the row is
            // used. adjust = -1 drops that space from the stored length while the next row starts
            // after it.
            check: {
                if (stop < end) {
                    if (chars[stop] != ' ') {
                        // For a 16-character row starting at 0 the limit is 16 - 5 = 11, so only
                        // spaces at indices 12 to 15 are accepted; with none there the row is cut
                        // mid-word at 16.
                        int minBreak = stop - (stop - from) / 3;
                        int j = stop;
                        do {
                            if (--j <= minBreak) break check;
                        } while(chars[j] != ' ');
                        stop = j + 1;
                        adjust = -1;
                    } else { stop++; adjust = -1; }
                }
            }
            // Row storage starts with 5 records and doubles when full, copying the existing
            // records across.
            if(lineCount == lineInfo.length) {
                short[][] grown = new short[lineCount << 1][4];
                System.arraycopy(lineInfo, 0, grown, 0, lineCount);
                lineInfo = grown;
            }
            // Offsets, lengths and widths are narrowed to short, so they hold only while the text
            // length and row widths stay below 32768.
            lineInfo[lineCount][0] = (short)from;
            lineInfo[lineCount][1] = (short)(stop - from + adjust);
            lineInfo[lineCount][2] = (short)GameCanvas.font.charsWidth(chars, from, lineInfo[lineCount][1]);
            lineCount++;
        }
    }

    /**
     * Relays out the text if needed, draws the visible rows inside the text area's clip, and then
     * restores the caller's clip rectangle.
     */
    public static void render(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if(layoutDirty) {
            lineCount = 0;
            int start = 0;
            // Each newline-terminated paragraph is wrapped on its own; the newline itself is
            // skipped and never drawn.
            int newline = text.indexOf(10);
            char[] chars;
            int length = (chars = text.toCharArray()).length;
            for(; newline != -1; newline = text.indexOf(10, start)) {
                wrapLine(chars, start, newline);
                start = newline + 1;
            }
            // Text after the last newline forms a final paragraph; a text ending in a newline adds
            // nothing more.
            if(start < length) wrapLine(chars, start, length);
            contentHeight = lineCount * GameCanvas.lineHeight;
            // Alignment offsets must be recomputed because the rows were just rebuilt with zero
            // offsets.
            setAlignment(alignment);
            // Re-running setViewHeight turns a zero height (from a non-positive height given to
            // show) into the full contentHeight, and returns to the top.
            setViewHeight(viewHeight);
            layoutDirty = false;
        }
        // Restricts drawing to the text area so partly scrolled rows are cut at its top and bottom
        // edges.
        graphics.clipRect(textX, textY, textWidth, viewHeight);
        // The rows drawn are those overlapping the window, rounding the bottom up: with lineHeight
        // 16, scrollOffset 20 and viewHeight 50, firstRow = 1 and lastRow = 85/16 = 5, so rows 1
        // to 4 are drawn.
        int firstRow = scrollOffset / GameCanvas.lineHeight;
        int lastRow;
        if((lastRow = (scrollOffset + viewHeight + GameCanvas.lineHeight - 1) / GameCanvas.lineHeight) > lineCount) lastRow = lineCount;
        graphics.setColor(textColor);
        graphics.setFont(GameCanvas.font);
        // In the same example the first drawn row starts at textY - 20 + 16 = textY - 4, so its
        // top 4 px are clipped.
        int drawY = 0 + textY - scrollOffset + firstRow * GameCanvas.lineHeight;
        char[] chars = text.toCharArray();
        int row = firstRow;
        while(row < lastRow) {
            short[] info = lineInfo[row];
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the row's top-left sits at the aligned
            // x and drawY.
            graphics.drawChars(chars, info[0], info[1], textX + info[3], drawY, 20);
            row++;
            drawY += GameCanvas.lineHeight;
        }
        // Puts back the clip saved on entry, because clipRect above narrowed it.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * True while rows remain below the window; false whenever the whole text fits or before render
     * has set contentHeight.
     */
    public static boolean canScrollDown() {
        if(viewHeight > contentHeight) return false;
        else {
            if(scrollOffset < contentHeight - viewHeight) return true;
            return false;
        }
    }

    /**
     * True once the view has moved off the top; false whenever the whole text fits.
     */
    public static boolean canScrollUp() {
        if(viewHeight > contentHeight) return false;
        else {
            if(scrollOffset > 0) return true;
            return false;
        }
    }

    /**
     * Word-wraps text for the box and returns the lines trimmed. It cuts the text into pieces,
     * adds pieces to the current line while its width stays under maxWidth, and splits a piece
     * that is wider than a whole line by itself. Lines are joined into result with '\n' and
     * counted in linesOut, which sets the array size. For example, with 10 px characters and
     * maxWidth 100, "ab cd" gives the pieces "ab " and "cd", both fit on one line, and the result
     * is the single entry "ab cd".
     */
    private static String[] wrapText(String remaining, int maxWidth, int extra) {
        int lineWidth = 0;
        int linesOut = 0;
        String currentLine = "";
        String result = "";
        while(remaining.length() > 0) {
            // Finds the earliest break character; if none is present the rest of the text is the
            // final piece.
            int cut = remaining.length();
            for(int delimIdx = 0; delimIdx < breakChars.length; delimIdx++) {
                int indexOf;
                if((indexOf = remaining.indexOf(breakChars[delimIdx])) < cut && indexOf != -1) cut = indexOf;
            }
            String piece;
            if(cut == remaining.length()) {
                piece = remaining.substring(0, cut);
                remaining = "";
            } else {
                piece = remaining.substring(0, cut + 1);
                remaining = remaining.substring(cut + 1, remaining.length());
            }
            int pieceWidth;
            // Width is measured without surrounding whitespace, except for a one-character piece,
            // which is measured as is.
            if(piece.length() <= 1) pieceWidth = measureWidth(piece);
            else pieceWidth = measureWidth(piece.trim());
            int spaceWidth = 0;
            // A piece with leading or trailing whitespace (including a trailing newline, which
            // trim also removes) adds one space width to the running line width.
            if(piece.trim().length() != piece.length()) spaceWidth = GameCanvas.font.charWidth(' ');
            // The piece fits only if the line stays strictly narrower than maxWidth and the
            // current line does not already hold a newline.
            if(lineWidth + pieceWidth < maxWidth && currentLine.indexOf(10) == -1) {
                currentLine = new StringBuffer().append(currentLine).append(piece).toString();
                lineWidth += pieceWidth + spaceWidth;
                // A newline can only be a piece's last character, so this closes the line after a
                // piece ending in '\n'.
                if(piece.indexOf(10) == piece.length() - 1) {
                    result = new StringBuffer().append(result).append(currentLine).toString();
                    currentLine = "";
                    linesOut++;
                    lineWidth = 0;
                }
            } else {
                int breakAt = 0;
                // A piece wider than a whole line is cut into chunks until the remaining tail fits
                // on a fresh line.
                if(pieceWidth > maxWidth) {
                    while(true) {
                        if(0 >= piece.length() - 1) break;
                        int widthBefore = lineWidth;
                        int foundBreak = 0;
                        // Adds characters while they fit after lineWidth, remembering the last
                        // hyphenChars match; breakAt = j + 2 makes the head keep that character.
                        for(int j = 0; lineWidth + GameCanvas.font.charWidth(piece.charAt(j)) < maxWidth && j < piece.length(); j++) {
                            lineWidth += GameCanvas.font.charWidth(piece.charAt(j));
                            for(int k = 0; k < hyphenChars.length; k++) {
                                if(hyphenChars[k] == piece.charAt(j)) {
                                    breakAt = j + 2;
                                    foundBreak = 1;
                                }
                            }
                        }
                        // Without a hyphen split, it rescans from the width before this pass and
                        // looks for punctuationChars in the same way.
                        if(foundBreak == 0) {
                            int j = widthBefore;
                            for(int k = breakAt; j + GameCanvas.font.charWidth(piece.charAt(k)) < maxWidth
                                    && k < piece.length(); k++) {
                                j += GameCanvas.font.charWidth(piece.charAt(k));
                                for(int m = 0; m < punctuationChars.length; m++) {
                                    if(punctuationChars[m] == piece.charAt(k)) {
                                        breakAt = k + 2;
                                        foundBreak = 1;
                                    }
                                }
                            }
                        }
                        // Without either, breakAt becomes the count of characters that fit, so the
                        // head takes one fewer than that count.
                        if(foundBreak == 0) {
                            for(int j = widthBefore; j + GameCanvas.font.charWidth(piece.charAt(breakAt)) < maxWidth
                                    && breakAt < piece.length(); j += GameCanvas.font.charWidth(piece.charAt(breakAt)), breakAt++) {
                            }
                        }
                        // The head joins the current line and the piece shrinks to the tail, which
                        // is re-measured.
                        if(breakAt > 1) {
                            currentLine = new StringBuffer().append(currentLine).append(piece.substring(0, breakAt - 1)).toString();
                            piece = piece.substring(breakAt - 1, piece.length());
                            pieceWidth = measureWidth(piece.trim());
                        }
                        // When the tail fits, the current line is flushed with a newline and the
                        // tail starts the next line; otherwise the line is flushed empty-handed
                        // and another chunk is cut.
                        if(pieceWidth < maxWidth) {
                            if(currentLine.indexOf(10) == 0) { linesOut++; }
                            result = new StringBuffer().append(result).append(currentLine).toString();
                            if(currentLine.indexOf(10) == -1 || currentLine.indexOf(10) == 0) {
                                result = new StringBuffer().append(result).append('\n').toString();
                            }
                            currentLine = piece;
                            lineWidth = pieceWidth + spaceWidth;
                            linesOut++;
                            break;
                        } else {
                            if(currentLine.indexOf(10) == 0) { linesOut++; }
                            result = new StringBuffer().append(result).append(currentLine).toString();
                            if(currentLine.indexOf("\n") == -1 || currentLine.indexOf(10) == 0) {
                                result = new StringBuffer().append(result).append('\n').toString();
                            }
                            currentLine = "";
                            linesOut++;
                            lineWidth = 0;
                            breakAt = 0;
                        }
                    }
                } else {
                    // The piece fits on an empty line but not after the current text, so the
                    // current line is flushed first and the piece starts a new one.
                    if(currentLine.length() > 0) {
                        result = new StringBuffer().append(result).append(currentLine).toString();
                        if(currentLine.indexOf(10) == -1 && piece.indexOf(10) != 0) {
                            result = new StringBuffer().append(result).append('\n').toString();
                        }
                        // The count is raised for an ordinary flush, and also when a newline piece
                        // directly follows another newline or the flushed line held a newline.
                        if(piece.indexOf(10) != 0 || remaining.indexOf(10) == 0 && piece.indexOf(10) == 0 || currentLine.indexOf(10) != -1) {
                            linesOut++;
                        }
                    }
                    currentLine = piece;
                    lineWidth = pieceWidth + spaceWidth;
                }
            }
            // On the last piece the unfinished line is added to the result without a trailing
            // newline.
            if(remaining.length() == 0 && piece.length() > 0) {
                result = new StringBuffer().append(result).append(currentLine).toString();
            }
        }
        // The result string is split back on its newlines into an array sized from the counted
        // lines. Any text left after the last counted slot is added to the final entry untrimmed.
        String[] lines = new String[linesOut + 1];
        int newlineAt = 0;
        int row;
        // Splits on each newline until linesOut + 1 entries are filled or no newline remains.
        for(row = 0; newlineAt != -1 && linesOut + 1 != row; row++) {
            String segment;
            if((newlineAt = result.indexOf("\n")) == -1) segment = result.substring(0, result.length());
            else segment = result.substring(0, newlineAt);
            lines[row] = segment.trim();
            if(newlineAt >= result.length() || newlineAt == -1) {
                result = "";
                break;
            }
            result = result.substring(newlineAt + 1, result.length());
        }
        if(linesOut > 0 && result.length() > 0) lines[linesOut] = new StringBuffer().append(lines[linesOut]).append(result).toString();
        return lines;
    }

    /**
     * Sums single-character widths of the current font; null and empty strings give 0.
     */
    public static int measureWidth(String s) {
        int width = 0;
        if(s == null) {
            return 0;
        } else {
            for(int i = 0; i < s.length(); i++) width += GameCanvas.font.charWidth(s.charAt(i));
            return width;
        }
    }

    /**
     * Draws the string four times, shifted one pixel left, right, up and down, in the outline
     * color to form a one-pixel border.
     */
    public static void drawOutlinedString(Graphics graphics, String s, int x, int y, int anchor,
                                           int color, int outlineColor) {
        graphics.setFont(GameCanvas.font);
        graphics.setColor(outlineColor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        // The main color is drawn last so it covers the middle of the four outline copies.
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Opens the box sized to fit the text. close runs first, so wrappedLines is always null here
     * and the text is always rewrapped 20 px narrower than the box.
     */
    public static void showOptions(String text1, int width, byte type) {
        close(true);
        if(wrappedLines == null) wrappedLines = wrapText(text1, width - 20, 0);
        boxWidth = width;
        // Height fits all wrapped lines plus a button row for non-scrollable types
        boxHeight = (wrappedLines.length + (type == 0 ? 0 : 1)) * (GameCanvas.lineHeight + 2) + 8;
        dialogType = type;
        // Each row takes lineHeight + 2 px. With 3 lines, type 1 and lineHeight 14, boxHeight = 4
        // * 16 + 8 = 72 and visibleLines = 72/16 - 1 = 3, so every line is shown and the button
        // row is the fourth.
        visibleLines = boxHeight / (GameCanvas.lineHeight + 2) - (type == 0 ? 0 : 1);
        firstLine = 0;
        iconId = 0;
    }

    /**
     * Opens the box at a fixed size, so text beyond visibleLines is reached by paging in
     * handleInput.
     */
    public static void showText(String text1, int width, int height, byte type) {
        close(true);
        if(wrappedLines == null) wrappedLines = wrapText(text1, width - 20, 0);
        boxWidth = width;
        boxHeight = height;
        dialogType = type;
        // For example, height 100, lineHeight 14 and type 2 give 100/16 - 1 = 5 visible lines.
        visibleLines = boxHeight / (GameCanvas.lineHeight + 2) - (type == 0 ? 0 : 1);
        firstLine = 0;
        iconId = 0;
    }

    /**
     * Always opens as type 4 whatever type is passed, and shows the given icon through
     * Game.drawSlot.
     */
    public static void showTextWithIcon(String text1, int width, int height, byte unusedType, byte icon) {
        showText(text1, width, height, (byte)4);
        // Must come after showText, which resets iconId to 0.
        iconId = icon;
    }

    /**
     * Draws the box centred at GameCanvas.centerX and centerY, then its visible lines and the
     * button row or slot for its type.
     */
    public static void paintBox(Graphics graphics, int centerY) {
        if (animTicks <= 4) {
            // While opening, each half-size is animTicks/8 of the full size, so a 160 px wide box
            // is 40 px wide at tick 1 and reaches 160 px at tick 4; no text is drawn until then.
            TriangleDrawer.fillRectColored(graphics, GameCanvas.centerX - animTicks * boxWidth / 8, centerY - animTicks * boxHeight / 8,
                    animTicks * boxWidth / 8 << 1, animTicks * boxHeight / 8 << 1, 0x3977B4);
            graphics.setColor(0x11527A);
            graphics.drawRoundRect(GameCanvas.centerX - animTicks * boxWidth / 8, centerY - animTicks * boxHeight / 8,
                    animTicks * boxWidth / 8 << 1, animTicks * boxHeight / 8 << 1, 4, 4);
            graphics.setColor(0x11527A);
            graphics.drawRoundRect(GameCanvas.centerX - animTicks * boxWidth / 8 - 1, centerY - animTicks * boxHeight / 8 - 1,
                    (animTicks * boxWidth / 8 << 1) + 2, ((animTicks * boxHeight / 8 << 1) + 2), 4, 4);
            // Sprite frame 78 is placed at the top-right corner with anchor Graphics.TOP |
            // Graphics.RIGHT, and again at the bottom-left through TriangleDrawer.drawRegion with
            // anchor Graphics.BOTTOM | Graphics.LEFT.
            graphics.drawImage(Game.uiSprites.getFrame(78), 2 + GameCanvas.centerX + animTicks * boxWidth / 8, centerY - 5 - animTicks * boxHeight / 8, 24);
            TriangleDrawer.drawRegion(graphics, Game.uiSprites.getFrame(78), 0, 0, Game.uiSprites.getFrameWidth(78),
                    Game.uiSprites.getFrameHeight(78), 3, GameCanvas.centerX - animTicks * boxWidth / 8 - 2, centerY + 5 + animTicks * boxHeight / 8, 36);
            return;
        }
        // The full-size box has a dark inner border and a light outer border one pixel further
        // out.
        TriangleDrawer.fillRectColored(graphics, GameCanvas.centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight, 0x3977B4);
        graphics.setColor(0x11527A);
        graphics.drawRoundRect(GameCanvas.centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight, 4, 4);
        graphics.setColor(0xACDBFA);
        graphics.drawRoundRect(GameCanvas.centerX - boxWidth / 2 - 1, centerY - boxHeight / 2 - 1, boxWidth + 2, boxHeight + 2, 4, 4);
        graphics.drawImage(Game.uiSprites.getFrame(78), 2 + GameCanvas.centerX + boxWidth / 2, centerY - 5 - boxHeight / 2, 24);
        TriangleDrawer.drawRegion(graphics, Game.uiSprites.getFrame(78), 0, 0, Game.uiSprites.getFrameWidth(78),
                Game.uiSprites.getFrameHeight(78), 3, GameCanvas.centerX - boxWidth / 2 - 2, centerY + 5 + boxHeight / 2, 36);
        // Text starts 4 px below the top edge of the box.
        int startY = centerY + 4 - boxHeight / 2;
        for(int line = firstLine; line < Math.min(wrappedLines.length, firstLine + visibleLines); line++) {
            Graphics target;
            String label;
            int labelX;
            int labelY;
            int labelAlign;
            // For type 5 the first line is centred as a title, and the following lines use the
            // normal placement.
            if(line == 0 && dialogType == 5) {
                target = graphics;
                label = wrappedLines[line];
                labelX = GameCanvas.centerX;
                labelY = startY + (GameCanvas.lineHeight + 2) * (line - firstLine);
                labelAlign = 17;
            } else {
                target = graphics;
                label = wrappedLines[line];
                // Types 2 and 4 centre every line; other types draw them left-aligned 30 px right
                // of (GameCanvas.width - boxWidth)/2.
                labelX = dialogType != 2 && dialogType != 4 ? (GameCanvas.width - boxWidth) / 2 + 30 : GameCanvas.centerX;
                labelY = startY + (GameCanvas.lineHeight + 2) * (line - firstLine);
                labelAlign = dialogType != 2 && dialogType != 4 ? 20 : 17;
            }
            drawOutlinedString(target, label, labelX, labelY, labelAlign, 0xF7E800, 0x24588D);
        }
        // Buttons are drawn on the row just below the visible text lines. The option under
        // Game.cursor is drawn in red.
        switch(dialogType) {
            // A single centred button sits on the row just below the last visible line.
            case 1:
                drawOutlinedString(graphics, "确认", GameCanvas.centerX, startY +
                        (GameCanvas.lineHeight + 2) * visibleLines, 17, 0xff0000, 0x24588D);
                return;

            // The two options sit 10 px either side of the centre: the first right-anchored, the
            // second left-anchored.
            case 2:
                if(Game.cursor == 0) {
                    drawOutlinedString(graphics, "是", GameCanvas.centerX - 10, startY +
                            (GameCanvas.lineHeight + 2) * visibleLines, 24, 0xff0000, 0x24588D);
                    drawOutlinedString(graphics, "否", GameCanvas.centerX + 10, startY +
                            (GameCanvas.lineHeight + 2) * visibleLines, 20, 0xF7E800, 0x24588D);
                    return;
                } else {
                    drawOutlinedString(graphics, "是", GameCanvas.centerX - 10, startY +
                            (GameCanvas.lineHeight + 2) * visibleLines, 24, 0xF7E800, 0x24588D);
                    drawOutlinedString(graphics, "否", GameCanvas.centerX + 10, startY +
                            (GameCanvas.lineHeight + 2) * visibleLines, 20, 0xff0000, 0x24588D);
                    return;
                }

            case 3:
                if(Game.cursor == 0) {
                    drawOutlinedString(graphics, "确认", GameCanvas.centerX - 10, startY +
                            (GameCanvas.lineHeight + 2) * visibleLines, 24, 0xff0000, 0x24588D);
                    drawOutlinedString(graphics, "取消", GameCanvas.centerX + 10, startY +
                            (GameCanvas.lineHeight + 2) * visibleLines, 20, 0xF7E800, 0x24588D);
                    return;
                } else {
                    drawOutlinedString(graphics, "确认", GameCanvas.centerX - 10, startY +
                            (GameCanvas.lineHeight + 2) * visibleLines, 24, 0xF7E800, 0x24588D);
                    drawOutlinedString(graphics, "取消", GameCanvas.centerX + 10, startY +
                            (GameCanvas.lineHeight + 2) * visibleLines, 20, 0xff0000, 0x24588D);
                    return;
                }

            // Draws the icon slot near the bottom of the box instead of a text button.
            case 4:
                Game.drawSlot(graphics, iconId, GameCanvas.centerX - 15, centerY - 6 + boxHeight / 2 - 15);
                return;
        }
    }

    /**
     * Call once per frame while the box is open; returns true only on the call that closes it.
     */
    public static boolean handleInput() {
        // Each call advances the open animation, and keys are ignored until the eleventh call,
        // after paintBox has finished growing the box.
        if(++animTicks > 10) {
            if(dialogType != 0) {
                // Any key in mask 49184 closes a box of a non-zero type at once, leaving
                // Game.cursor as it is.
                if(GameCanvas.isKeyPressed(49184)) {
                    close(true);
                    return true;
                }
                if(dialogType == 2 || dialogType == 3) {
                    if(GameCanvas.isKeyPressed(4112))
                        Game.cursor = TriangleDrawer.wrapPrev(Game.cursor, 2, false);
                    if(GameCanvas.isKeyPressed(8256))
                        Game.cursor = TriangleDrawer.wrapNext(Game.cursor, 2, false);
                    // Mask 65536 selects the second option (cursor 1) and closes.
                    if(GameCanvas.isKeyPressed(65536)) {
                        Game.cursor = 1;
                        close(true);
                        return true;
                    }
                }
                if(visibleLines < wrappedLines.length) {
                    if(GameCanvas.isKeyPressed(1028) && (firstLine -= visibleLines) <= 0) firstLine = 0;
                    if(GameCanvas.isKeyPressed(2304) && firstLine < wrappedLines.length - visibleLines)
                        firstLine += visibleLines;
                }
            } else if(visibleLines < wrappedLines.length) {
                // In a scrollable box, mask 49184 pages down and closes only once the last page is
                // reached: with 7 lines and 3 visible, firstLine goes 0, 3, 6 and the third press
                // closes.
                if(GameCanvas.isKeyPressed(49184)) {
                    if(firstLine >= wrappedLines.length - visibleLines) {
                        close(true);
                        return true;
                    } else firstLine += visibleLines;
                }
            } else if(GameCanvas.isKeyPressed(49184)) {
                close(true);
                return true;
            }
        }
        return false;
    }

    // Dispose dialog
    public static void close(boolean clearInput) {
        // Every caller in this class passes true. Zeroing animTicks makes the next box replay its
        // opening animation, and clearing wrappedLines forces showOptions and showText to rewrap.
        Game.dialogOpen = false;
        if(clearInput) GameCanvas.resetKeys();
        animTicks = 0; dialogType = 0; visibleLines = 0; boxWidth = 0; boxHeight = 0; firstLine = 0; wrappedLines = null;
    }

}
