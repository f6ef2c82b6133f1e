// Stand-in for cocos2d-android's org.cocos2d.opengl.CCBitmapFontAtlas (the label): its size comes from
// the AngelCode text .fnt asset (lineHeight, xadvance); no glyphs are drawn.
package org.cocos2d.opengl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCRGBAProtocol;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.types.*;

public class CCBitmapFontAtlas extends CCSpriteSheet implements CCRGBAProtocol {
    private static class Font {
        float lineHeight;
        final HashMap<Integer, Float> advances = new HashMap<Integer, Float>();
        CCTexture2D page;
    }

    private String string;
    private static final HashMap<String, Font> fonts = new HashMap<String, Font>();
    private static final Pattern KEY_VALUE = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S+)");

    private final Font font;
    private final ccColor3B color = new ccColor3B(255, 255, 255);
    private int opacity = 255;
    private ccBlendFunc blendFunc;

    protected CCBitmapFontAtlas(CharSequence text, String fntFile) {
        super(font(fntFile).page, 0);
        font = font(fntFile);
        setAnchorPoint(0.5f, 0.5f);
        setString(text);
    }

    /** A missing .fnt is logged and gives an empty font (size 0). */
    private static synchronized Font font(String fntFile) {
        Font f = fonts.get(fntFile);
        if (f != null) return f;
        f = new Font();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(CCDirector.sharedDirector().openAsset(fntFile), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                HashMap<String, String> kv = new HashMap<String, String>();
                for (Matcher m = KEY_VALUE.matcher(line); m.find(); ) kv.put(m.group(1), m.group(2).replace("\"", ""));
                if (line.startsWith("common ")) f.lineHeight = Float.parseFloat(kv.get("lineHeight"));
                else if (line.startsWith("char ")) f.advances.put(Integer.parseInt(kv.get("id")), Float.parseFloat(kv.get("xadvance")));
                else if (line.startsWith("page ")) f.page = CCTextureCache.sharedTextureCache().addImage(kv.get("file"));
            }
        } catch (IOException e) {
            ccMacros.CCLOGERROR("CCBitmapFontAtlas", "Missing font asset: " + fntFile);
        }
        fonts.put(fntFile, f);
        return f;
    }

    public static CCBitmapFontAtlas bitmapFontAtlas(CharSequence text, String fntFile) {
        return new CCBitmapFontAtlas(text, fntFile);
    }

    /** Width = the widest line's sum of advances; height = lineHeight × lines. */
    public void setString(CharSequence s) {
        string = String.valueOf(s);
        String[] lines = String.valueOf(s).split("\n", -1);
        float width = 0;
        for (String line : lines) {
            float w = 0;
            for (int i = 0; i < line.length(); i++) {
                // Characters without a char line add no width, and kerning lines are never read.
                // cocos2d-android's label also adds kerning between pairs and builds a child
                // sprite per glyph.
                Float a = font.advances.get((int) line.charAt(i));
                if (a != null) w += a;
            }
            width = Math.max(width, w);
        }
        setContentSize(CGSize.make(width, font.lineHeight * lines.length));
    }

    public String getString() { return string; }

    public void setColor(ccColor3B c) { color.set(c); }
    public ccColor3B getColor() { return ccColor3B.ccc3(color.r, color.g, color.b); }
    public void setOpacity(int o) { opacity = o; }
    public int getOpacity() { return opacity; }
    public void setBlendFunc(ccBlendFunc b) { blendFunc = b; }
}
