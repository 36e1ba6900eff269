import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VirtualKeyboard {

    private static Object[] latinLayout;
    private static Object[] cyrillicLayout;
    private static Object[] umlautLayout;
    private static Object[] numberLayout;
    private static Object[] symbolLayout;
    private static int currentLayout;
    private static int pendingLayout;
    public static long repeatDelay = 800L;

    private final TextEditor host;

    private final int[] layoutBounds;

    private int originX, top, width, height;

    private int selectedKey;

    private int scrollOffset;

    private boolean altLabelActive;

    private Vector keys;

    private Object[] popupInfo;

    private TimerJob repeatTimerTask;

    private Timer repeatTimer;

    private TimerJob pressTask;

    public boolean visible;

    public boolean initialized;

    public VirtualKeyboard(TextEditor host) {
        this.host = host;
        layoutBounds = new int[4];
        selectedKey = -1;
        popupInfo = null;
        updateBounds();
        if (latinLayout == null || cyrillicLayout == null || umlautLayout == null
                || numberLayout == null || symbolLayout == null) {
            if (Browser.keyboardSource == 2) {
                parseLayout(Browser.wrapStream(Browser.openResource("k")));
            } else if (Browser.keyboardSource == 1) {
                if (Browser.hasRecord("kl")) {
                    parseLayout(Browser.wrapStream(
                            new ByteArrayInputStream(Browser.readRecord("kl"))));
                } else {
                    Browser.keyboardSource = 0;
                }
            }
            if (Browser.keyboardSource == 0) {
                // Built-in default layouts
                parseLayout(Browser.wrapStream(new ByteArrayInputStream(Browser.encodeChars("[VKEY2]\n[L]\nqE1MwE2MeE3MrE4MtE5MyE6MuE7MiE8MoE9MpE0M\naE!MsE@MdE#MfE$MgE%MhE&MjE*MkE=MlE\\M;E:M\nSMzE_MxE\"McE'MvE(MbE)MnE-MmE+MBM\nCMNMUM M,E<M.E>M/E?MRM\n[C]\n\u0439M\u0446M\u0443M\u043AM\u0435M\u043DM\u0433M\u0448M\u0449M\u0437M\u0445M\n\u0444M\u044BM\u0432M\u0430M\u043FM\u0440M\u043EM\u043BM\u0434M\u0436M\u044DM\nSM\u044FM\u0447M\u0441M\u043CM\u0438M\u0442M\u044CM\u0431M\u044EMBM\nLMNM M,M.M\u0451M\u044AMRM\n[U]\n\u00E5M\u00E4M\u00E1M\u00E0M\u00E3M\u00E2M\u00E9M\u00E8M\u00EAM\u00EBM\n\u00F6M\u00F3M\u00F2M\u00F4M\u00F8M\u00EDM\u00ECM\u00EEM\u00EFM\nSM\u00FAM\u00F9M\u00FBM\u00FCM\u00F1M\u00FDM\u00E7MBM\nLMNMUM M\u00DFM\u00E6MRM\n[N]\n1M2M3M4M5M6M7M8M9M0M\n(M)M+M*M=M&M_M-M'M/M\nYM\"M@M?M!M;M:M,MBM\nLMNM M%M#MRM\n[Y]\n\u00A7M$M\u00A3M\u20ACM\u00A5M\u00A4M<M>M[M]M\n{M}M^M\\M~M\u00AEM\u00A9M\u00A6M|M\nYM:)M;)M:(M:'(M:oM:PM:$MBM\nLMNM M%)M:!MRM\n[/VKEY2]"))));
            }
        }
        applyMode(this);
        scrollOffset = -height;
    }

    private static int sumKeyWidths(int[] widths, String[][] layout) {
        int total = 0;
        for (int i = 0; i < widths.length >> 1; i++) {
            if (layout == null) {
                total += widths[(i << 1) + 1];
                continue;
            }
            String s = layout[i][0];
            boolean isControl = s.length() == 1 && s.charAt(0) <= '\037';
            if (!isControl) {
                total += widths[(i << 1) + 1];
            }
        }
        return total;
    }

    private void buildLayout(int layoutType) {
        if (currentLayout == layoutType && keys != null && !keys.isEmpty()) {
            return;
        }
        Object[] layout;
        switch (layoutType) {
            case 0:
                layout = latinLayout;
                pendingLayout = 0;
                break;
            case 1:
                layout = cyrillicLayout;
                pendingLayout = 1;
                break;
            case 2:
                layout = umlautLayout;
                break;
            case 3:
                layout = numberLayout;
                break;
            case 4:
                layout = symbolLayout;
                break;
            default:
                return;
        }
        if (layout == null) {
            return;
        }
        keys = new Vector();
        int rowTop = 5 + top;
        int keyAreaWidth = width - 5;
        int totalHeight = top + height;
        int centerX = (keyAreaWidth + 5) >> 1;
        int availWidth = keyAreaWidth - 5;
        int rowHeight = (totalHeight - rowTop) / layout.length - 2;
        int maxKeys = 0;
        for (int row = 0; row < layout.length; row++) {
            String[][] rowTokens = (String[][]) layout[row];
            int keyCount = rowTokens.length;
            for (int col = 0; col < rowTokens.length; col++) {
                if (isSpaceKey(rowTokens, col)) {
                    keyCount++;
                }
            }
            maxKeys = Browser.maxInt(maxKeys, keyCount);
        }
        int baseUnitWidth = maxKeys > 1 ? availWidth / (maxKeys - 1) : availWidth;
        for (int row = 0; row < layout.length; row++) {
            String[][] tokens = (String[][]) layout[row];
            int numKeys = tokens.length;
            // Pairs of (x offset, width) per key
            int[] widthProps = new int[numKeys << 1];
            for (int col = 0; col < numKeys; col++) {
                widthProps[(col << 1) + 1] = isSpaceKey(tokens, col) ? baseUnitWidth << 1 : baseUnitWidth;
            }
            int resolvedCount = 0;
            int expandIdx = -1;
            // Shrink keys one pixel at a time until the row fits
            do {
                for (int col = 0; col < numKeys; col++) {
                    if (isControlKey(tokens, col)) {
                        resolvedCount++;
                        continue;
                    }
                    int xOff = col - 1;
                    int newX = (col > 0 && !isControlKey(tokens, xOff)) ? widthProps[xOff << 1] + widthProps[(xOff << 1) + 1] : 0;
                    int newW = widthProps[(col << 1) + 1];
                    if (col == expandIdx) {
                        newW--;
                    }
                    widthProps[col << 1] = newX;
                    widthProps[(col << 1) + 1] = newW;
                }
                expandIdx = (expandIdx + 1) % (numKeys + 1);
            } while (resolvedCount != numKeys && sumKeyWidths(widthProps, null) > availWidth + 2);
            baseUnitWidth = 0;
            for (int col = 0; col < numKeys; col++) {
                baseUnitWidth = Browser.maxInt(baseUnitWidth, widthProps[(col << 1) + 1]);
            }
            int totalW = sumKeyWidths(widthProps, tokens) - 2;
            int rowStartX = totalW < availWidth ? centerX - (totalW >> 1) : 5;
            int rowEndX = rowStartX;
            int leadingControlCount = 0;
            int trailingControlCount = 0;
            boolean seenNonControl = false;
            for (int col = 0; col < numKeys; col++) {
                if (!isControlKey(tokens, col)) {
                    rowEndX += widthProps[(col << 1) + 1];
                    seenNonControl = true;
                } else if (!seenNonControl) {
                    leadingControlCount++;
                } else {
                    trailingControlCount++;
                }
            }
            int leadingEach = leadingControlCount != 0 ? (rowStartX - 5 - (leadingControlCount << 1)) / leadingControlCount : baseUnitWidth;
            int trailingEach = trailingControlCount != 0 ? (keyAreaWidth - rowEndX - (trailingControlCount << 1)) / trailingControlCount : baseUnitWidth;
            int prevRight = 0;
            seenNonControl = false;
            int cursorX = 5;
            int i = 0;
            while (i < numKeys) {
                String[] keyLabels = tokens[i];
                String primaryLabel = keyLabels[0];
                char primaryChar = firstChar(primaryLabel);
                int keyRight = widthProps[i << 1] + rowStartX;
                int keyWidth = widthProps[(i << 1) + 1] - 2;
                if (!seenNonControl && primaryChar >= ' ') {
                    seenNonControl = true;
                }
                if (seenNonControl && cursorX < prevRight) {
                    cursorX = prevRight;
                }
                int spacer;
                if (i != tokens.length - 1 && primaryChar <= '\037') {
                    if (keyChar(tokens, i + 1) >= ' ') {
                        spacer = widthProps[i + 1 << 1] + rowStartX - cursorX - 2;
                    } else if (seenNonControl) {
                        spacer = trailingEach;
                    } else {
                        spacer = leadingEach;
                    }
                    keyRight = cursorX;
                    keyWidth = spacer;
                    cursorX += keyWidth + 2;
                }
                // A trailing control key fills the rest of the row
                if (i == tokens.length - 1 && primaryChar <= '\037') {
                    keyWidth = keyAreaWidth - prevRight;
                    keyRight = keyAreaWidth - keyWidth;
                }
                String[] swatch = {primaryLabel, keyLabels.length > 1 ? keyLabels[1] : ""};
                keys.addElement(new Object[]{new int[]{keyRight, rowTop, keyWidth, rowHeight}, swatch});
                prevRight = keyRight + keyWidth + 2;
                i++;
            }
            rowTop += rowHeight + 2;
        }
        currentLayout = layoutType;
    }

    private static void storeLayout(int layoutType, Vector entries) {
        if (layoutType == -1 || entries.isEmpty()) {
            return;
        }
        switch (layoutType) {
            case 0:
                latinLayout = new Object[entries.size()];
                entries.copyInto(latinLayout);
                break;
            case 1:
                cyrillicLayout = new Object[entries.size()];
                entries.copyInto(cyrillicLayout);
                break;
            case 2:
                umlautLayout = new Object[entries.size()];
                entries.copyInto(umlautLayout);
                break;
            case 3:
                numberLayout = new Object[entries.size()];
                entries.copyInto(numberLayout);
                break;
            case 4:
                symbolLayout = new Object[entries.size()];
                entries.copyInto(symbolLayout);
                break;
        }
    }

    public static void applyMode(VirtualKeyboard keyboard) {
        VirtualKeyboard active = keyboard;
        if (active == null) {
            BrowserWindow tab = WindowStack.findWindowWithFlag(16, WindowStack.currentIndex);
            if (tab != null && tab.editor != null) {
                active = tab.editor.keyboard;
            }
        }
        if (active != null) {
            int mode;
            switch (Browser.inputMode) {
                case 2:
                case 3:
                    mode = 1;
                    break;
                case 4:
                    mode = 3;
                    break;
                default:
                    mode = 0;
                    break;
            }
            active.buildLayout(mode);
        }
    }

    private static void drawKeyLabel(Graphics g, int kx, int ky, int kw, int kh, String mainText, String secondaryText, int fontMain, int colorMain, int fontSecondary, int colorSecondary, Image imgOverride, int style) {
        if (imgOverride != null) {
            g.drawImage(imgOverride, kx + (kw >> 1), ky + (kh >> 1), Graphics.HCENTER | Graphics.VCENTER);
        } else if (TextUtils.isNotEmpty(mainText)) {
            int labelY;
            if (TextUtils.isNotEmpty(secondaryText)) {
                int secWidth = Browser.measureText(fontSecondary, secondaryText, style);
                g.setColor(colorSecondary);
                UiPainter.drawText(g, fontSecondary, secondaryText, (kx + kw) - secWidth - 3, ky + 1, Graphics.TOP | Graphics.LEFT, style);
                labelY = ((ky + kh) - Browser.fontHeight(fontMain, style)) - 1;
            } else {
                labelY = (ky + (kh >> 1)) - (Browser.fontHeight(fontMain, style) >> 1);
            }
            int labelX = (kx + (kw >> 1)) - (Browser.measureText(fontMain, mainText, style) >> 1);
            g.setColor(colorMain);
            UiPainter.drawText(g, fontMain, mainText, labelX, labelY, Graphics.TOP | Graphics.LEFT, style);
        }
    }

    private static void parseLayout(LineReader reader) {
        try {
            String line;
            do {
                line = reader.readLine();
            } while (line != null && !line.equals("[VKEY2]"));
            int parsedLayout = -1;
            Vector lines = new Vector();
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    return;
                }
                if (line.equals("[L]")) {
                    storeLayout(parsedLayout, lines);
                    lines.removeAllElements();
                    parsedLayout = 0;
                } else if (line.equals("[C]")) {
                    storeLayout(parsedLayout, lines);
                    parsedLayout = 1;
                    lines.removeAllElements();
                } else if (line.equals("[U]")) {
                    storeLayout(parsedLayout, lines);
                    parsedLayout = 2;
                    lines.removeAllElements();
                } else if (line.equals("[N]")) {
                    storeLayout(parsedLayout, lines);
                    parsedLayout = 3;
                    lines.removeAllElements();
                } else if (line.equals("[Y]")) {
                    storeLayout(parsedLayout, lines);
                    parsedLayout = 4;
                    lines.removeAllElements();
                } else if (line.equals("[/VKEY2]")) {
                    storeLayout(parsedLayout, lines);
                    return;
                } else {
                    // Placeholder letters stand for the special control keys
                    String decoded = line
                            .replace('B', '\b')
                            .replace('R', '\n')
                            .replace('C', '\u000e')
                            .replace('L', '\u000f')
                            .replace('U', '\u0010')
                            .replace('S', '\u001b')
                            .replace('N', '\u001e')
                            .replace('Y', '\u001f');
                    lines.addElement(parseRows(decoded));
                }
            }
        } catch (Exception ex) {
            Browser.keyboardSource = 0;
            clearLayouts();
        } finally {
            Browser.closeQuietly(reader);
        }
    }

    private static boolean isControlKey(String[][] layout, int col) {
        String token = layout[col][0];
        return token.length() == 1 && token.charAt(0) <= '\037';
    }

    // Keys are separated by 'M', a key's primary and secondary labels by 'E'
    private static String[][] parseRows(String pattern) {
        String[] rowStrings = TextUtils.splitOn(pattern, 0, 'M');
        String[][] layout = new String[rowStrings.length][2];
        for (int i = 0; i < rowStrings.length; i++) {
            layout[i] = TextUtils.splitOn(rowStrings[i], 0, 'E');
            if (layout[i][0].length() == 0) {
                if (layout[i].length <= 1 || layout[i][1].length() == 0) {
                    layout[i][0] = ".";
                } else {
                    layout[i][0] = layout[i][1];
                    layout[i][1] = "";
                }
            }
        }
        return layout;
    }

    private static char firstChar(String s) {
        return s.length() != 1 ? '\uFFFF' : s.charAt(0);
    }

    private void ensureLayout(int mode) {
        if (mode != currentLayout) {
            buildLayout(mode);
        }
    }

    private static boolean isSpaceKey(String[][] layout, int col) {
        return keyChar(layout, col) == ' ';
    }

    private static char keyChar(String[][] layout, int col) {
        return firstChar(layout[col][0]);
    }

    public static void clearLayouts() {
        latinLayout = cyrillicLayout = umlautLayout = numberLayout = symbolLayout = null;
    }

    private void cancelTimers() {
        altLabelActive = false;
        Browser.cancelTask(repeatTimerTask);
        repeatTimerTask = null;
        Browser.cancelTimer(repeatTimer);
        repeatTimer = null;
    }

    private void applyPendingLayout() {
        ensureLayout(pendingLayout);
        if (pendingLayout == 1) {
            TextEditor.switchModeThree();
        } else {
            TextEditor.switchModeZero();
        }
    }

    public final void updateBounds() {
        originX = 0;
        width = Browser.screenWidth;
        top = Browser.screenHeight >> 1;
        height = Browser.screenHeight - Browser.footerHeight - top;
        if (layoutBounds[1] != top || layoutBounds[2] != width || layoutBounds[3] != height) {
            keys = null;
            layoutBounds[0] = 0;
            layoutBounds[1] = top;
            layoutBounds[2] = width;
            layoutBounds[3] = height;
        }
    }

    public final void paint(Graphics g) {
        if (initialized || scrollOffset != 0) {
            int effectiveTop;
            updateBounds();
            buildLayout(currentLayout);
            effectiveTop = top - scrollOffset;
            UiPainter.pushClip(g, 0, effectiveTop, width, height);
            UiPainter.drawGradientRect(
                    g,
                    null,
                    0,
                    effectiveTop,
                    width,
                    height + 1,
                    UiPainter.palette[82],
                    UiPainter.palette[83],
                    0);
            g.setColor(UiPainter.palette[84]);
            g.drawLine(0, effectiveTop + 1, width, effectiveTop + 1);
            int shadowPanelColor = 0xd9000000 | (UiPainter.palette[89] & 0xFFFFFF);
            for (int i = 0; i < keys.size(); i++) {
                Object[] entry = (Object[]) keys.elementAt(i);
                int[] keyRect = (int[]) entry[0];
                int kx = keyRect[0];
                int ky = keyRect[1] - scrollOffset;
                int kw = keyRect[2];
                int kh = keyRect[3];
                String[] labels = (String[]) entry[1];
                char primaryChar = firstChar(labels[0]);
                char secondaryChar = labels.length > 1 ? firstChar(labels[1]) : '\uFFFF';
                String mainText;
                String secondaryText;
                Image imgOverride = null;
                boolean isBlank = true;
                switch (primaryChar) {
                    case 8:
                        imgOverride = Browser.icons[76];
                        mainText = null;
                        secondaryText = null;
                        break;
                    case 10:
                        if (host.getLayoutMode() != 0 && host.getInputType() != 14) {
                            imgOverride = Browser.icons[77];
                            mainText = null;
                            secondaryText = null;
                        } else {
                            mainText = Browser.text(0);
                            secondaryText = null;
                        }
                        break;
                    case 14:
                        imgOverride = Browser.icons[72];
                        mainText = null;
                        secondaryText = null;
                        break;
                    case 15:
                        imgOverride = Browser.icons[72];
                        mainText = null;
                        secondaryText = null;
                        break;
                    case 16:
                        mainText = "\u00E5\u00E9";
                        secondaryText = null;
                        break;
                    case 27:
                    case 31:
                        imgOverride = Browser.icons[74];
                        mainText = null;
                        secondaryText = null;
                        break;
                    case 30:
                        imgOverride = Browser.icons[78];
                        mainText = null;
                        secondaryText = null;
                        break;
                    case 32:
                        isBlank = false;
                        imgOverride = Browser.icons[73];
                        mainText = secondaryText = null;
                        break;
                    default:
                        isBlank = false;
                        if ((host.isUpperPending() || host.isCapsLocked()) && primaryChar != '\uFFFF') {
                            primaryChar = TextUtils.toUpperChar(primaryChar);
                            if (secondaryChar != '\uFFFF') {
                                secondaryChar = TextUtils.toUpperChar(secondaryChar);
                            }
                        }
                        if (primaryChar != '\uFFFF') {
                            mainText = String.valueOf(primaryChar);
                        } else {
                            mainText = labels[0];
                        }
                        if (secondaryChar != '\uFFFF') {
                            secondaryText = String.valueOf(secondaryChar);
                        } else {
                            secondaryText = labels.length > 1 ? labels[1] : null;
                        }
                        break;
                }
                int colorMain = UiPainter.palette[90];
                int colorSecondary = UiPainter.palette[91];
                boolean capsLocked = host.isUpperPending() || host.isCapsLocked();
                boolean shiftActive = false;
                if (selectedKey != i) {
                    shiftActive = primaryChar == '\u001b' && capsLocked;
                }
                int shadowHeight;
                int fontMain;
                int fontSecondary;
                if (selectedKey == i
                        || shiftActive
                        || (primaryChar == '\u0010' && currentLayout == 2)
                        || (primaryChar == '\u001f' && currentLayout == 4)
                        || (primaryChar == '\u001e' && (currentLayout == 3 || currentLayout == 4))) {
                    if (shiftActive && host.isCapsLocked()) {
                        imgOverride = Browser.icons[75];
                    }
                    if (altLabelActive && labels.length > 1 && labels[1].length() > 0) {
                        colorMain = UiPainter.palette[91];
                        colorSecondary = UiPainter.palette[90];
                        fontMain = 0;
                        fontSecondary = 1;
                    } else {
                        fontMain = 1;
                        fontSecondary = 0;
                    }
                    if (Browser.keyPreview && primaryChar > '\u001f') {
                        popupInfo = new Object[5];
                        popupInfo[0] = new Integer(keyRect[0]);
                        popupInfo[1] = new Integer(keyRect[1]);
                        popupInfo[2] = new Integer(keyRect[2]);
                        popupInfo[3] = new Integer(keyRect[3]);
                        popupInfo[4] = imgOverride != null ? (Object) imgOverride : (Object) (altLabelActive && labels.length > 1 && labels[1].length() > 0 ? (capsLocked ? TextUtils.toUpperString(labels[1]) : labels[1]) : (capsLocked ? TextUtils.toUpperString(labels[0]) : labels[0]));
                    }
                    shadowHeight = 2;
                } else {
                    fontSecondary = 0;
                    shadowHeight = 0;
                    fontMain = 1;
                }
                int bgTop;
                int bgBottom;
                if (isBlank) {
                    bgTop = UiPainter.palette[87];
                    bgBottom = UiPainter.palette[88];
                } else {
                    bgTop = UiPainter.palette[85];
                    bgBottom = UiPainter.palette[86];
                }
                if (Browser.flatKeys) {
                    UiPainter.drawGradientRect(g, null, kx + 1, ky + 2, kw - 1, kh - 2, bgTop, bgBottom, 0);
                    g.setColor(0x303030);
                    g.drawLine(kx + 2, ky, kx + 2 + kw - 4, ky);
                    g.drawLine(kx, ky + 2, kx, ky + 2 + kh - 5);
                    g.drawLine(kx + 2, ky + kh - 1, kx + 2 + kw - 4, ky + kh - 1);
                    g.drawLine(kx + kw, ky + 2, kx + kw, ky + 2 + kh - 5);
                    g.setColor(0x545454);
                    g.drawLine(kx + 1, ky, kx + 1, ky);
                    g.drawLine(kx, ky + 1, kx, ky + 1);
                    g.setColor(0x494949);
                    g.drawLine(kx + 1, ky + 1, kx + 1, ky + 1);
                    g.drawLine(kx + kw - 1, ky + 1, kx + kw - 1, ky + 1);
                    g.setColor(0x747474);
                    g.drawLine(kx, ky + kh - 2, kx, ky + kh - 2);
                    g.drawLine(kx + 1, ky + kh - 1, kx + 1, ky + kh - 1);
                    g.setColor(0x808080);
                    g.drawLine(kx, ky + kh - 1, kx, ky + kh - 1);
                    g.drawLine(kx + 1, ky + kh, kx + 1, ky + kh);
                    g.drawLine(kx + kw - 1, ky + kh, kx + kw - 1, ky + kh);
                    g.drawLine(kx + kw, ky + kh - 1, kx + kw, ky + kh - 1);
                    g.setColor(0x7A7A7A);
                    g.drawLine(kx + kw - 1, ky + kh - 1, kx + kw - 1, ky + kh - 1);
                    g.drawLine(kx + kw, ky + kh - 2, kx + kw, ky + kh - 2);
                    g.setColor(0x4F4F4F);
                    g.drawLine(kx + kw - 1, ky, kx + kw - 1, ky);
                    g.drawLine(kx + kw, ky + 1, kx + kw, ky + 1);
                    g.setColor(0xC8C8C8);
                    g.drawLine(kx + 3, ky + 1, kx + kw - 3, ky + 1);
                    g.setColor(0x949494);
                    g.drawLine(kx + 2, ky + 1, kx + 2, ky + 1);
                    g.drawLine(kx + kw - 2, ky + 1, kx + kw - 2, ky + 1);
                    g.setColor(0x969696);
                    g.drawLine(kx + 3, ky + kh, kx + kw - 3, ky + kh);
                    g.setColor(0x909090);
                    g.drawLine(kx + 2, ky + kh, kx + 2, ky + kh);
                    g.drawLine(kx + kw - 2, ky + kh, kx + kw - 2, ky + kh);
                    if (shadowHeight > 0) {
                        UiPainter.pushClip(g, kx + 1, ky + 1, kw - 1, kh - 1);
                        UiPainter.drawShadowPanel(g, kx, ky, kw + 1, kh, shadowPanelColor, true);
                        UiPainter.popClip(g);
                    }
                } else {
                    UiPainter.drawGradientRect(g, null, kx + 1, ky + 1, kw - 2, kh - 1, bgTop, bgBottom, 1);
                    if (shadowHeight > 0) {
                        UiPainter.pushClip(g, kx + 1, ky + 1, kw - 1, kh - 2);
                        UiPainter.drawShadowPanel(g, kx, ky, kw, kh, shadowPanelColor, true);
                        UiPainter.popClip(g);
                    }
                    Image cornerImg = Browser.icons[106];
                    int cornerW = cornerImg.getWidth();
                    int cornerH = cornerImg.getHeight();
                    UiPainter.drawCornerImages(g, cornerImg, kx, ky, kw, kh, cornerW, cornerH);
                    g.setColor(UiPainter.palette[84]);
                    g.drawLine(kx + cornerW, ky, kx + cornerW + kw - (cornerW << 1) - 1, ky);
                    g.drawLine(kx + cornerW, ky + kh - 1, kx + cornerW + kw - (cornerW << 1) - 1, ky + kh - 1);
                    g.drawLine(kx, ky + cornerH, kx, ky + cornerH + kh - (cornerH << 1) - 1);
                    g.drawLine(kx + kw - 1, ky + cornerH, kx + kw - 1, ky + cornerH + kh - (cornerH << 1) - 1);
                }
                UiPainter.pushClip(g, kx, ky, kw, kh);
                drawKeyLabel(g, kx, ky, kw, kh, mainText, secondaryText, fontMain, colorMain, fontSecondary, colorSecondary, imgOverride, 2);
                UiPainter.popClip(g);
            }
            UiPainter.popClip(g);
            if (popupInfo != null) {
                Object[] p = popupInfo;
                int px = ((Integer) p[0]).intValue();
                int py = ((Integer) p[1]).intValue() - (((Integer) p[3]).intValue() >> 1) - ((((Integer) p[3]).intValue() * 15) / 10);
                int pw = ((Integer) p[2]).intValue() << 1;
                int ph = (((Integer) p[3]).intValue() * 15) / 10;
                if (px + pw > width) {
                    px = px - pw + ((Integer) p[2]).intValue();
                }
                UiPainter.drawShadowPanel(g, px, py, pw, ph, 0x50000000, true);
                UiPainter.drawShadowPanel(g, px + 1, py + 1, pw - 2, ph - 2,
                        0xd9000000 | (UiPainter.palette[89] & 0xFFFFFF), true);
                drawKeyLabel(g, px, py, pw, ph,
                        p[4] instanceof String ? (String) p[4] : null,
                        null,
                        1,
                        UiPainter.palette[90], 0, UiPainter.palette[90],
                        p[4] instanceof Image ? (Image) p[4] : null,
                        2);
            }
        } else {
            initialized = true;
            Browser.instance.onKeyboardShown(host);
        }
    }

    public final boolean slide(int targetY, int lookAhead) {
        int prevOffset = scrollOffset;
        scrollOffset = Browser.easeCurve(scrollOffset, targetY, lookAhead, host.screenItem.animStart, 300L, false);
        return prevOffset != scrollOffset;
    }

    public final void activateAltLabels() {
        altLabelActive = true;
        Browser.requestRepaint();
    }

    public final void onPointerPressed(int screenX, int screenY) {
        if (keys != null && !keys.isEmpty()) {
            if (Browser.keyVibration == 1) {
                Browser.vibrate(Browser.keyVibrationTime);
            }
            Browser.instance.cancelKeyRepeat();
            cancelTimers();
            for (int i = 0; i < keys.size(); i++) {
                Object[] entry = (Object[]) keys.elementAt(i);
                if (Browser.pointInRect((int[]) entry[0], screenX, screenY)) {
                    selectedKey = i;
                    char ch = firstChar(((String[]) entry[1])[0]);
                    if (ch == ' ' || (ch == '\n' && host.getLayoutMode() == 1)) {
                        Browser.instance.startKeyRepeat(ch, true);
                    } else if (ch == '\b') {
                        Browser.instance.startKeyRepeat(-8, true);
                    } else if (ch > ' ') {
                        if (repeatTimerTask != null || repeatTimer != null) {
                            cancelTimers();
                        }
                        // Long press switches to the key's alternate label
                        repeatTimerTask = new TimerJob(53);
                        repeatTimerTask.keyboard = this;
                        repeatTimer = new Timer();
                        repeatTimer.schedule(repeatTimerTask, repeatDelay);
                    }
                    Browser.requestRepaint();
                    return;
                }
            }
        }
    }

    public final void onPointerReleased() {
        boolean wasAltLabel = altLabelActive;
        Browser.instance.cancelKeyRepeat();
        cancelTimers();
        Browser.cancelTask(pressTask);
        pressTask = new TimerJob(52);
        pressTask.screenItem = host.screenItem;
        Browser.instance.timer.schedule(pressTask, 500L);
        if (keys == null || keys.isEmpty() || selectedKey == -1 || selectedKey >= keys.size()) {
            return;
        }
        Object[] entry = (Object[]) keys.elementAt(selectedKey);
        String[] labels = (String[]) entry[1];
        int ch = wasAltLabel && labels.length > 1 && labels[1].length() > 0
                ? 65535
                : firstChar(labels[0]);
        boolean sendKey = true;
        switch (ch) {
            case 8:
                ch = -8;
                break;
            case 10:
                ch = host.getLayoutMode() != 0 && host.getInputType() != 14 ? 10 : -5;
                break;
            case 14:
                ensureLayout(1);
                TextEditor.switchModeThree();
                sendKey = false;
                break;
            case 15:
                ensureLayout(0);
                TextEditor.switchModeZero();
                sendKey = false;
                break;
            case 16:
                if (currentLayout != 2) {
                    ensureLayout(2);
                } else {
                    applyPendingLayout();
                }
                sendKey = false;
                break;
            case 30:
                if (currentLayout != 3) {
                    ensureLayout(3);
                    TextEditor.switchModeFour();
                } else {
                    applyPendingLayout();
                }
                sendKey = false;
                break;
            case 31:
                ensureLayout(currentLayout != 4 ? 4 : 3);
                sendKey = false;
                break;
            default:
                break;
        }
        if (sendKey) {
            if (ch == 65535) {
                host.onKey(0, 0, labels[wasAltLabel && labels.length > 1 && labels[1].length() > 0 ? 1 : 0], true);
            } else {
                host.onKey(ch, 0, null, true);
            }
        }
        selectedKey = -1;
        Browser.instance.repaint();
    }

    public final void onPointerMoved(int screenX, int screenY) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        for (int i = 0; i < keys.size(); i++) {
            if (Browser.pointInRect((int[]) ((Object[]) keys.elementAt(i))[0], screenX, screenY)) {
                if (selectedKey != i) {
                    onPointerPressed(screenX, screenY);
                }
                return;
            }
        }
        Browser.instance.cancelKeyRepeat();
        cancelTimers();
        selectedKey = -1;
        popupInfo = null;
        Browser.requestRepaint();
    }

    public final int getVisibleTop() {
        return top - scrollOffset;
    }

    public final boolean contains(int screenX, int screenY) {
        return screenX >= 0 && screenX <= width + 0
                && screenY >= top && screenY <= top + height;
    }

    public final int getHeight() {
        return height;
    }

    public final void clearPopup() {
        popupInfo = null;
    }
}
