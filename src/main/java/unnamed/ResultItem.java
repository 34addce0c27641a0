/*
 * Holds one result as three final package-private fields that ResultAdapter reads directly.
 */
package unnamed;

/** One search result: its title, who uploaded it and where it is played or downloaded from. */
public class ResultItem {

    final String title;
    final String uploaderName;
    final String url;

    public ResultItem(String title, String uploaderName, String url) {
        this.title = title;
        this.uploaderName = uploaderName;
        this.url = url;
    }
}
