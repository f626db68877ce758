/*
 * Five public string fields, all null until set, with no methods.
 */
package aldaria.etc.obu.protocol;

public class TextInfo {
    public String url;
    public String title;
    public String description;
    public String author;
    public String token;

};
