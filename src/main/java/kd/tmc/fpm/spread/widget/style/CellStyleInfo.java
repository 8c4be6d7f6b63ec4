/*
 * Style of a sheet cell: colours, font and alignment. Unset properties keep the sheet's default.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;

public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String foreColor;

    private String backColor;

    private String fontFamily;

    /**
     * Boxed so that null can mean unset. The boolean flags below have no unset state and read
     * false until set.
     */
    private Integer fontSize;

    /**
     * Because false is also the default, an unset flag cannot be told apart from one explicitly
     * turned off.
     */
    private boolean bold;

    private boolean italic;

    private boolean underline;

    /** left, center or right. */
    private String hAlign;

    /** top, center or bottom. */
    private String vAlign;

    /**
     * Boxed like fontSize, so null leaves the indent to the default while 0 sets no indent
     * explicitly.
     */
    private Integer textIndent;

    /**
     * Defaults to false, so text stays on one line unless a caller sets this flag.
     */
    private boolean wordWrap;

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    /**
     * The property name starts with two capitals (HAlign), so bean tools that work from getter
     * names see the property under that name.
     */
    public String getHAlign() {
        return hAlign;
    }

    public void setHAlign(String hAlign) {
        this.hAlign = hAlign;
    }

    public String getVAlign() {
        return vAlign;
    }

    public void setVAlign(String vAlign) {
        this.vAlign = vAlign;
    }

    public Integer getTextIndent() {
        return textIndent;
    }

    public void setTextIndent(Integer textIndent) {
        this.textIndent = textIndent;
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
    }
}
