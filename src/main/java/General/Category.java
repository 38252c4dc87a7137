/*
 * Orders two categories by comparing their names with String.compareTo; the instance itself is not
 * used.
 */
package General;

public class Category {
    public String name;

    public int compare(Category c, Category o) {
        int ret = c.name.compareTo(o.name);
        return ret;
    }
}
