// Stand-in for cocos2d-android's org.cocos2d.nodes.CCSpriteFrameCache: sprite frames read from the
// XML plists of the assets (the `frames` dict; texture = the plist's name with .png).
package org.cocos2d.nodes;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.cocos2d.config.ccMacros;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CCSpriteFrameCache {
    private static final CCSpriteFrameCache shared = new CCSpriteFrameCache();
    private final HashMap<String, CCSpriteFrame> frames = new HashMap<String, CCSpriteFrame>();
    private final HashSet<String> loaded = new HashSet<String>();

    public static CCSpriteFrameCache sharedSpriteFrameCache() { return shared; }

    @SuppressWarnings("unchecked")
    public synchronized void addSpriteFrames(String plist) {
        if (loaded.contains(plist)) return;
        Map<String, Object> root;
        try (InputStream in = CCDirector.sharedDirector().openAsset(plist)) {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader(""))); // no DTD fetch
            Element dict = firstElement(b.parse(in).getDocumentElement().getFirstChild());
            root = (Map<String, Object>) parse(dict);
        } catch (Exception e) {
            ccMacros.CCLOGERROR("CCSpriteFrameCache", "Cannot read plist asset " + plist + ": " + e);
            return;
        }
        loaded.add(plist);
        CCTexture2D tex = CCTextureCache.sharedTextureCache().addImage(plist.replaceAll("\\.plist$", "") + ".png");
        for (Map.Entry<String, Object> e : ((Map<String, Object>) root.get("frames")).entrySet()) {
            Map<String, Object> d = (Map<String, Object>) e.getValue();
            Object r = d.containsKey("frame") ? d.get("frame") : d.get("textureRect");
            CGRect rect;
            if (r != null) {
                String[] n = ((String) r).replaceAll("[{}\\s]", "").split(",");
                rect = CGRect.make(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3]));
            } else {
                rect = CGRect.make(Float.parseFloat((String) d.get("x")), Float.parseFloat((String) d.get("y")),
                        Float.parseFloat((String) d.get("width")), Float.parseFloat((String) d.get("height")));
            }
            // Offset and original-size keys are not read, so a trimmed frame sizes its sprite by
            // the trimmed rect, where cocos2d sizes it by the original size.
            boolean rotated = Boolean.TRUE.equals(d.get("rotated")) || Boolean.TRUE.equals(d.get("textureRotated"));
            frames.put(e.getKey(), new CCSpriteFrame(tex, rect, rotated));
        }
    }

    private static Element firstElement(Node n) {
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    /** dict → Map, true/false → Boolean, other leaves → their text (arrays are not used). */
    private static Object parse(Element e) {
        String tag = e.getTagName();
        if (tag.equals("dict")) {
            HashMap<String, Object> m = new HashMap<String, Object>();
            for (Element k = firstElement(e.getFirstChild()); k != null; k = firstElement(k.getNextSibling())) {
                Element v = firstElement(k.getNextSibling());
                m.put(k.getTextContent(), parse(v));
                k = v;
            }
            return m;
        }
        if (tag.equals("true") || tag.equals("false")) return Boolean.valueOf(tag);
        return e.getTextContent().trim();
    }

    public CCSpriteFrame getSpriteFrame(String name) { return spriteFrameByName(name); }

    /** Null (and an error naming it) for an unknown frame. */
    public synchronized CCSpriteFrame spriteFrameByName(String name) {
        CCSpriteFrame f = frames.get(name);
        if (f == null) ccMacros.CCLOGERROR("CCSpriteFrameCache", "Unknown sprite frame: " + name);
        return f;
    }
}
