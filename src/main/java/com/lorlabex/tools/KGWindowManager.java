/*
 * Tracks open INativeWindow instances in one static list used as a stack, where the last element
 * is the topmost window. Windows join and leave through add and remove, and bringToFront moves one
 * window to the top. The lookup, close and back-press methods all scan from the end, so the most
 * recent window is found first. Windows are matched by identifier (by class name in the Class
 * overloads), by group, or by both, and each window closes itself through closeCurrentWindow.
 * isConsumeBackPressed tells the host whether the topmost visible window took a back press.
 */
package com.lorlabex.tools;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.tools.widget.INativeWindow;

import java.util.ArrayList;

/**
 * 窗口管理类
 */
public class KGWindowManager {

    //用来管理所有基于NativeWindow实现的Window，可以进行栈关系的管理
    private static final ArrayList<INativeWindow> MANAGER = new ArrayList<>();

    /**
     * Appends without checking for duplicates, which makes the window the new top of the stack.
     */
    public static synchronized void add(INativeWindow window) {
        MANAGER.add(window);
        if (KGLog.isLogV()) {
            KGLog.v(KGTools._TAG, "[KGWindowManager|add]==> add window: "
                    + window.getWindowGroup() + '&' + window.getWindowIdentifier());
        }
    }

    public static synchronized void remove(INativeWindow window) {
        MANAGER.remove(window);
        if (KGLog.isLogV()) {
            KGLog.v(KGTools._TAG, "[KGWindowManager|remove]==> remove window: "
                    + window.getWindowGroup() + '&' + window.getWindowIdentifier());
        }
    }

    /* ********************************************************************************************
     * Description: 关闭所有被管理的窗口
     */
    public static void cleanAllNativeWindow() {
        synchronized (KGWindowManager.class) {
            // Walking from the end keeps the lower indexes valid if closing a window removes it
            // from the list during the loop.
            for (int i = MANAGER.size() - 1; i >= 0; --i) {
                MANAGER.get(i).closeCurrentWindow();
            }
        }
    }

    public static <T extends INativeWindow> T getNativeWindow(final Class<T> cls) {
        // Matches windows whose identifier equals the class's fully qualified name and returns the
        // topmost match. The cast is unchecked, so T must match the stored window's real type.
        final String identifier = cls.getName();
        for (int i = MANAGER.size() - 1; i >= 0; --i) {
            INativeWindow window = MANAGER.get(i);
            if (identifier.equals(window.getWindowIdentifier())) {
                return (T) window;
            }
        }
        return null;
    }

    public static <T extends INativeWindow> T getNativeWindow(final String identifier) {
        for (int i = MANAGER.size() - 1; i >= 0; --i) {
            INativeWindow window = MANAGER.get(i);
            if (window.getWindowIdentifier().equals(identifier)) {
                return (T) window;
            }
        }
        return null;
    }

    /**
     * 根据IWindow的实现类关闭对应的窗口
     */
    public static void closeWindow(final Class<? extends INativeWindow> cls) {

        final String identifier = cls.getName();

        // Unlike getNativeWindow, this closes every matching window, top first, not just the
        // topmost one.
        for (int i = MANAGER.size() - 1; i >= 0; --i) {
            INativeWindow window = MANAGER.get(i);
            if (identifier.equals(window.getWindowIdentifier())) {
                window.closeCurrentWindow();
                if (KGLog.isLogV()) {
                    KGLog.v(KGTools._TAG, "[KGWindowManager|closeWindow|cls]==> "
                            + window.getWindowGroup() + '&' + identifier);
                }
            }
        }
    }

    /**
     * 根据IWindow的实现类窗口id关闭对应的窗口
     */
    public static void closeWindow(final String identifier) {
        for (int i = MANAGER.size() - 1; i >= 0; --i) {
            INativeWindow window = MANAGER.get(i);
            if (window.getWindowIdentifier().equals(identifier)) {
                window.closeCurrentWindow();
                if (KGLog.isLogV()) {
                    KGLog.v(KGTools._TAG, "[KGWindowManager|closeWindow|id]==> "
                            + window.getWindowGroup() + '&' + identifier);
                }
            }
        }
    }

    /**
     * 关闭指定的窗口
     */
    public static void closeWindow(INativeWindow window) {
        if (window != null) {
            if (KGLog.isLogV()) {
                KGLog.v(KGTools._TAG, "[KGWindowManager|closeWindow|window]==> close "
                        + window.getWindowGroup() + '&' + window.getWindowIdentifier());
            }
            window.closeCurrentWindow();
        } else {
            KGLog.v(KGTools._TAG, "[KGWindowManager|closeWindow]==> window is null");
        }
    }

    /* ********************************************************************************************
     * Description:根据IWindow 的group 关闭对应的窗口
     */
    public static void closeWindowsByGroup(final String group) {
        // A null group is rejected here because group.equals is called on it in the loop below.
        if (group == null) {
            KGLog.w(KGLog._TAG, "[KGWindowManager|closeWindowsByGroup]==> group is null");
            return;
        }
        for (int i = MANAGER.size() - 1; i >= 0; --i) {
            INativeWindow window = MANAGER.get(i);
            if (group.equals(window.getWindowGroup())) {
                window.closeCurrentWindow();
                // One info line is logged for each window closed in the group.
                KGLog.i(KGLog._TAG, "[KGWindowManager|closeWindowsByGroup]==> close group: ", group);
            }
        }
    }

    public static void closeWindow(final String group,
                                   final String windowId) {
        if (group == null || windowId == null) {
            KGLog.w(KGLog._TAG, "[KGWindowManager|closeWindow]==> group is null or windowId is null");
            return;
        }
        for (int i = MANAGER.size() - 1; i >= 0; --i) {
            INativeWindow window = MANAGER.get(i);
            // Both group and identifier must match; every window that matches both is closed.
            if (group.equals(window.getWindowGroup())
                    && windowId.equals(window.getWindowIdentifier())) {
                window.closeCurrentWindow();
                if (KGLog.isLogI()) {
                    KGLog.i(KGLog._TAG, "[KGWindowManager|closeWindow]==> close " + group + '&' + windowId);
                }
            }
        }
    }

    /* ********************************************************************************************
     * Description: 判断 当前管理器 中是否存在 某一个窗口关联的组
     */
    public static boolean isContainsGroup(final String group) {
        for (int i = MANAGER.size() - 1; i >= 0; --i) {
            final INativeWindow window = MANAGER.get(i);
            // Returns true as soon as any managed window has this group, whether it is visible or
            // not.
            if (group.equals(window.getWindowGroup())) {
                return true;
            }
        }
        return false;
    }

    /* ********************************************************************************************
     * Description: 判断 当前窗口的返回事件 是否被正常消耗
     */
    public static boolean isConsumeBackPressed() {
        synchronized (KGWindowManager.class) {
            // Returns false when the stack is empty, when no window is visible, or when the
            // topmost visible window lets back presses pass through. Otherwise it returns true,
            // after calling onBackPressed on a cancelable window or after only logging for a
            // non-cancelable one, which swallows the event. Example: for the stack [A visible, B
            // hidden], A is chosen and B above it is skipped.
            if (!MANAGER.isEmpty()) {
                // 找到最上层可见的窗口，由它处理返回事件
                INativeWindow nativeWindow = null;
                for (int i = MANAGER.size() - 1; i >= 0; --i) {
                    INativeWindow window = MANAGER.get(i);
                    if (window.getRealView().getVisibility() == View.VISIBLE) {
                        nativeWindow = window;
                        break;
                    }
                }
                if (nativeWindow == null) {
                    return false;
                } else if (nativeWindow.isBackPressedThrough()) {
                    return false;
                } else if (nativeWindow.isCancelable()) {
                    nativeWindow.onBackPressed();
                } else {
                    KGLog.v(KGTools._TAG, "[KGWindowManager|isConsumeBackPressed]==> this window cannot be canceled: "
                            , nativeWindow.getWindowIdentifier());
                }

                return true;
            }
            return false;
        }
    }

    public static synchronized void bringToFront(INativeWindow window) {
        // Only windows already in the list are moved; remove returns false for an unknown window
        // and nothing happens. At the end of the list, the window is the first one the back-press
        // and lookup scans reach.
        if (MANAGER.remove(window)) {
            MANAGER.add(window);
            window.getRealView().bringToFront();
            // Before KitKat, View.bringToFront does not trigger a relayout by itself, so the
            // parent is asked to lay out and redraw.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ViewGroup group = (ViewGroup) window.getRealView().getParent();
                group.requestLayout();
                group.invalidate();
            }
        }
    }

    public static int getNativeWindowCount() {
        synchronized (KGWindowManager.class) {

            // Counts only windows whose view is VISIBLE, so hidden windows that are still managed
            // are left out.
            int count = 0;
            for (INativeWindow iNativeWindow : MANAGER) {
                if (iNativeWindow.getRealView().getVisibility() == View.VISIBLE) {
                    count++;
                }
            }
            return count;
        }
    }

}
