package com.edu.anki.dialogs.tags;

import java.util.List;

/** Gets the tags chosen in a TagsDialog. */
public interface TagsDialogListener {
    void onSelectedTags(List<String> selectedTags);
}
