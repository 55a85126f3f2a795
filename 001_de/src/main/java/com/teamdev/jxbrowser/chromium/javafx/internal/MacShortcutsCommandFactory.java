/*
 * Maps Mac key combinations for editing, such as Meta+C or Alt+Left, to browser editor commands. A
 * fixed table is filled once when the class loads. create() returns the command whose combination
 * matches a key event, or null when none does. Modifiers that a KeyCodeCombination does not list
 * must be up for it to match. For that reason Meta+Z and Shift+Meta+Z select UNDO and REDO
 * separately, and at most one entry matches any event.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.EditorCommand;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class MacShortcutsCommandFactory {

  /**
   * Static and filled only by the initializer below; create() reads it but never changes it.
   */
  private static final Map<KeyCodeCombination, EditorCommand> commandMap = new HashMap<>();

  static {
    commandMap.put(new KeyCodeCombination(KeyCode.C, KeyCombination.META_DOWN), EditorCommand.COPY);
    commandMap.put(new KeyCodeCombination(KeyCode.X, KeyCombination.META_DOWN), EditorCommand.CUT);
    commandMap.put(new KeyCodeCombination(KeyCode.V, KeyCombination.META_DOWN), EditorCommand
      .PASTE);
    commandMap.put(new KeyCodeCombination(KeyCode.A, KeyCombination.META_DOWN), EditorCommand
      .SELECT_ALL);
    commandMap.put(new KeyCodeCombination(KeyCode.Z, KeyCombination.META_DOWN), EditorCommand
      .UNDO);
    // Needs Shift as well, so it never clashes with the plain Meta+Z UNDO entry.
    commandMap.put(
      new KeyCodeCombination(KeyCode.Z, KeyCombination.META_DOWN, KeyCombination.SHIFT_DOWN),
      EditorCommand.REDO
    );

    commandMap.put(
      new KeyCodeCombination(KeyCode.BACK_SPACE, KeyCombination.ALT_DOWN),
      EditorCommand.DELETE_WORD_BACKWARD
    );

    commandMap.put(
      new KeyCodeCombination(KeyCode.DELETE, KeyCombination.ALT_DOWN),
      EditorCommand.DELETE_WORD_FORWARD
    );

    // Meta+Backspace deletes to the start of the line, while Alt+Backspace above deletes one word.
    commandMap.put(
      new KeyCodeCombination(KeyCode.BACK_SPACE, KeyCombination.META_DOWN),
      EditorCommand.DELETE_TO_BEGINNING_OF_LINE
    );

    commandMap.put(
      new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.ALT_DOWN),
      EditorCommand.MOVE_WORD_RIGHT
    );

    commandMap.put(
      new KeyCodeCombination(KeyCode.LEFT, KeyCombination.ALT_DOWN),
      EditorCommand.MOVE_WORD_LEFT
    );

    commandMap.put(
      new KeyCodeCombination(KeyCode.LEFT, KeyCombination.META_DOWN),
      EditorCommand.MOVE_TO_BEGINNING_OF_LINE
    );
    commandMap.put(
      new KeyCodeCombination(KeyCode.LEFT, KeyCombination.META_DOWN, KeyCombination.SHIFT_DOWN),
      EditorCommand.MOVE_TO_BEGINNING_OF_LINE_AND_MODIFY_SELECTION
    );
    commandMap.put(
      new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.META_DOWN),
      EditorCommand.MOVE_TO_END_OF_LINE
    );

    commandMap.put(
      new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.META_DOWN, KeyCombination.SHIFT_DOWN),
      EditorCommand.MOVE_TO_END_OF_LINE_AND_MODIFY_SELECTION
    );
  }

  public static EditorCommand create(KeyEvent keyEvent) {
    // HashMap order is unspecified, but since at most one entry matches an event, the order does
    // not change the result.
    for (KeyCodeCombination combination : commandMap.keySet()) {
      if (combination.match(keyEvent)) {
        return commandMap.get(combination);
      }
    }
    // Null for any key without a mapping, including plain keys with no modifier.
    return null;
  }

}
