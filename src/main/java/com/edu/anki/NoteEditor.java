/*
 * Edits a single note on one screen. onCreate picks add or edit from the CALLER extra, loads the
 * note and its deck, and builds one EditText per field plus a tag line and record and save
 * buttons. The tags dialog reports back through onSelectedTags, which keeps mTags and the tag text
 * in step. Recording asks for the microphone permission first, then RecordDialog hands its file to
 * insertRecording. save copies field texts and tags into the note, adds it or flushes the edit,
 * and finishes.
 */
package com.edu.anki;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.edu.anki.activity.CardActivity;
import com.edu.anki.activity.RecordDialog;
import com.edu.anki.dialogs.tags.TagsDialogFactory;
import com.edu.anki.dialogs.tags.TagsDialogListener;
import com.edu.anki.multimediacard.fields.IField;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Model;
import com.edu.libanki.Note;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Adds a note (CALLER 3, the deck overview: the current note type into the current deck) or edits
 * the note of a card (CALLER 13: CardActivity's card in CardActivity.sCardEditCard, or the card whose
 * id the card browser gives in EXTRA_CARD_ID). Save refuses an empty first field. An edit returns
 * RESULT_OK with the boolean extra "noteChanged".
 */
public class NoteEditor extends AnkiActivity implements TagsDialogListener {
    public static final String EXTRA_CARD_ID = "cardId";
    private static final int REQUEST_RECORD_AUDIO = 1;

    private TagsDialogFactory mTagsDialogFactory;
    private Note mNote;
    private boolean mAdding;
    private long mDid;
    private final List<EditText> mFields = new ArrayList<>();
    private List<String> mTags;
    private TextView mTagsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory is set up before super.onCreate, because that call is where the fragment
        // manager recreates a tags dialog that was showing before the activity was rebuilt.
        mTagsDialogFactory = (TagsDialogFactory) new TagsDialogFactory(this).attachToActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_editor);
        Collection col = getCol();
        // Any CALLER value other than 13, including a missing extra (0), opens the editor in add
        // mode.
        mAdding = getIntent().getIntExtra("CALLER", 0) != 13;
        if (mAdding) {
            mNote = new Note(col, col.getModels().current());
            mDid = col.getDecks().selected();
        } else {
            Card card = editedCard(col);
            mNote = card.note();
            mDid = card.getDid();
        }
        // The note type supplies the field names; the note's values array is read by the same
        // index, so field i of the screen matches value i.
        Model model = mNote.model();
        ((TextView) findViewById(R.id.note_deck)).setText(getString(R.string.note_editor_deck, col.getDecks().name(mDid)));
        ((TextView) findViewById(R.id.note_type)).setText(getString(R.string.note_editor_note_type, model.getString("name")));
        LinearLayout fieldsView = findViewById(R.id.note_fields);
        List<String> names = model.getFieldsNames();
        String[] values = mNote.values();
        // mFields keeps the EditTexts in field order, and save relies on mFields.get(i) holding
        // the text for values[i].
        for (int i = 0; i < names.size(); i++) {
            EditText field = new EditText(this);
            field.setHint(names.get(i));
            field.setText(values[i]);
            fieldsView.addView(field);
            mFields.add(field);
        }
        mTagsView = findViewById(R.id.note_tags);
        mTagsView.setOnClickListener(v -> mTagsDialogFactory.newTagsDialog().withArguments(mTags)
                .show(getSupportFragmentManager(), "tags"));
        // The note's tags are copied into a new list, so the tags dialog edits this copy and the
        // note keeps its own tags until save; the call also fills the tag line.
        onSelectedTags(new ArrayList<>(mNote.getTags()));
        findViewById(R.id.note_record).setOnClickListener(v -> record());
        findViewById(R.id.note_save).setOnClickListener(v -> save());
    }

    private Card editedCard(Collection col) {
        // A missing extra reads as 0, which selects the card that CardActivity left in its static
        // field.
        long cid = getIntent().getLongExtra(EXTRA_CARD_ID, 0);
        // CardActivity hands its card over in its static field sCardEditCard
        return cid != 0 ? col.getCard(cid) : CardActivity.sCardEditCard;
    }

    @Override
    public void onSelectedTags(List<String> selectedTags) {
        mTags = selectedTags;
        // With no tags the "none" string shows; otherwise the tags are joined by spaces, e.g.
        // ["verb", "french"] gives "verb french" inside the list string.
        mTagsView.setText(mTags.isEmpty() ? getString(R.string.note_editor_tags_none)
                : getString(R.string.note_editor_tags_list, String.join(" ", mTags)));
    }

    private void record() {
        // Without the permission the request is sent and nothing else happens;
        // onRequestPermissionsResult calls record() again once the user grants it.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        RecordDialog dialog = new RecordDialog(this);
        dialog.setOnFinishRecording(this::insertRecording);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before index 0 is read; a denial leaves the dialog closed.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            record();
        }
    }

    /** Copies the recording into the media folder and puts [sound:name] into the focused field (else the first). */
    private void insertRecording(IField field) {
        // A null path means nothing was recorded, so the fields stay unchanged.
        if (field.getAudioPath() == null) {
            return;
        }
        File recording = new File(field.getAudioPath());
        String name;
        try {
            // addFile returns the name the file has in the media folder, and that name, not the
            // recording's own, goes into the sound tag.
            name = getCol().getMedia().addFile(recording);
        } catch (IOException e) {
            Timber.w(e, "Recording not added to media");
            UIUtils.showThemedToast(this, getString(R.string.note_editor_media_failed), false);
            return;
        }
        // The recording is deleted only after the copy succeeded; on an IOException the method
        // returns before this line and the file stays.
        recording.delete();
        View focus = getCurrentFocus();
        // Focus may be on the tag line or a button, so only one of the field EditTexts counts as a
        // target, e.g. with the second field focused the tag is appended there.
        EditText target = mFields.contains(focus) ? (EditText) focus : mFields.get(0);
        target.append("[sound:" + name + "]");
    }

    private void save() {
        // The text is trimmed, so a first field of only spaces counts as empty and nothing is
        // saved.
        if (mFields.get(0).getText().toString().trim().isEmpty()) {
            UIUtils.showThemedToast(this, getString(R.string.note_editor_empty_first_field), false);
            return;
        }
        String[] values = mNote.values();
        boolean changed = false;
        for (int i = 0; i < values.length; i++) {
            String value = mFields.get(i).getText().toString();
            // changed turns true as soon as one field differs, e.g. old values ["a", "b"] and
            // texts "a", "c" give true at i = 1.
            changed |= !value.equals(values[i]);
            values[i] = value;
        }
        // A change of tags alone also counts as a change of the note.
        changed |= !mTags.equals(mNote.getTags());
        mNote.setTagsFromStr(String.join(" ", mTags));
        Collection col = getCol();
        if (mAdding) {
            // The engine puts a new note into its note type's deck: make that the deck shown.
            mNote.model().put("did", mDid);
            col.addNote(mNote);
            UIUtils.showThemedToast(this, getString(R.string.note_editor_added), true);
            setResult(RESULT_OK);
        } else {
            // An unchanged edit writes nothing and still returns RESULT_OK, with noteChanged
            // false.
            if (changed) {
                mNote.flush();
            }
            setResult(RESULT_OK, new Intent().putExtra("noteChanged", changed));
        }
        finish();
    }
}
