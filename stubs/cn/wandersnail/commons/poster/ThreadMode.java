/* Stand-in for the ThreadMode of wandersnail's commons library, which no registry serves. */
package cn.wandersnail.commons.poster;

public enum ThreadMode {
    MAIN, BACKGROUND
}
