/*
 * Holds a font request as four plain fields and compares it by value: equals matches name (null
 * only to null), style, size and the japanese flag, and hashCode mixes the same fields so that
 * equal requests hash alike.
 */
package jp.co.valrozo.trepwin.dc;

/**
 * DeviceContext.createFontに渡すフォントの指定。
 * NumberImage、TitleImageはequalsでフォントを探すので値で比較する。
 */
public class SimpleFont {
    /**
     * フォント名。nullはデフォルトフォント。先頭の"@"は縦書きフォント。
     */
    public String name;
    /**
     * java.awt.Fontのスタイル(PLAIN, BOLD, ITALIC)、4を足すと下線付き。
     */
    public int style;
    /**
     * 大きさ(ピクセル)。0はデフォルトの大きさ。
     */
    public int size;
    public boolean japanese;

    public SimpleFont() {
    }

    public SimpleFont(String name, int style, int size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SimpleFont)) {
            return false;
        }
        SimpleFont f = (SimpleFont)o;
        return (name == null ? f.name == null : name.equals(f.name))
            && style == f.style && size == f.size && japanese == f.japanese;
    }

    public int hashCode() {
        // Style is shifted to bit 24 and up and japanese sets bit 30, keeping both apart from
        // small sizes in the low bits.
        return (name == null ? 0 : name.hashCode()) ^ style << 24 ^ size ^ (japanese ? 1 << 30 : 0);
    }
}
