/*
 * Repository entry whose key getter carries DiffKey, so lists of repos are matched by key when
 * they are diffed and merged. compareTo orders repos by the same key.
 */
package org.jalrenor.common.model;

import org.jalrenor.common.DiffKey;
import org.jalrenor.common.GenerateDiffFunction;

@GenerateDiffFunction
public class Repo implements Comparable<Repo> {
    private String key;
    private String url;

    public Repo() {
    }

    public Repo(String key, String url) {
        this.key = key;
        this.url = url;
    }

    @DiffKey
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    @Override
    public int compareTo(Repo other) {
        return key.compareTo(other.key);
    }
}
