package adhoc.app.totalrecharge.adapter;

/**
 * Plain holder of twelve string fields that all start as null. The fields are package-private, so
 * code in this package can also read them without the getters. The spinner and list adapters here
 * read code, title, value, region, category, tag and kind.
 */
public class CircleInfo {
    public String getRegion() {
        return this.region;
    }

    public void setRegion(String str) {
        this.region = str;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String str) {
        this.tag = str;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String str) {
        this.category = str;
    }

    public String getKind() {
        return this.kind;
    }

    public void setKind(String str) {
        this.kind = str;
    }

    String id;
    String code;
    String title;
    String label;
    String description;
    String extra;
    String subtitle;
    String value;
    String region;
    String category;
    String tag;
    String kind;

    public String getValue() {
        return this.value;
    }

    public void setDescription(String str) {
        this.description = str;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setValue(String str) {
        this.value = str;
    }

    public String getTitle() {
        return this.title;
    }

    public void setExtra(String str) {
        this.extra = str;
    }

    public String getLabel() {
        return this.label;
    }

    public void setSubtitle(String str) {
        this.subtitle = str;
    }

    public String getCode() {
        return this.code;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public String getId() {
        return this.id;
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public void setCode(String str) {
        this.code = str;
    }

    public void setId(String str) {
        this.id = str;
    }

}
