// Stand-in for the coverflow library's listener, which no registry serves: what PagerContainer calls.
package me.crosswall.lib.coverflow.core;

public interface PageItemClickListener {
    void onTouch();
}
