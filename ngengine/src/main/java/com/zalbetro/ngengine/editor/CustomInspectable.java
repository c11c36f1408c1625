package com.zalbetro.ngengine.editor;

import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.flag.ImGuiTreeNodeFlags;

/** A node that draws its own ImGui inspector instead of the generic parameter list. */
public interface CustomInspectable {
    /** Draws the inspector inside the current ImGui window; edits also go to manager's live copy. */
    void renderInspector(LiveGraphManager manager);

    /** A collapsing header; returns true while the section is open. */
    default boolean section(String title, boolean defaultOpen) {
        // DefaultOpen applies only when ImGui first shows the header; after that ImGui keeps the
        // user's open state.
        return ImGui.collapsingHeader(title, defaultOpen ? ImGuiTreeNodeFlags.DefaultOpen : ImGuiTreeNodeFlags.None);
    }
}
