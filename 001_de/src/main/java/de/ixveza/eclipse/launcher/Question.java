/*
 * A message that offers answer options and waits for one of them. Each question is registered in a
 * static map under a unique id, so an answer that arrives later can find it through get. answer
 * completes the future, removes the entry and notifies the listeners. close answers -1 when no
 * answer has been given. cancel cancels the future and removes the entry.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.utils.FutureValue;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class Question extends Message {
  
  public static interface QuestionListener {
    void answered(Question question, int option);
  }
  
  /**
   * Shared registry of open questions. Entries are removed only by answer or cancel.
   */
  private static final Map<String, Question> questions = new ConcurrentHashMap<String, Question>();

  private final String id;
  private final FutureValue<Integer> answer = new FutureValue<Integer>();
  private String[] options;

  private List<QuestionListener> listeners;

  /**
   * The id is the current time in milliseconds, moved up until it is free. For example, two
   * questions built in millisecond 1000 get "1000" and "1001". Locking the map makes the check and
   * the put atomic between constructors.
   */
  public Question() {
    synchronized (questions) {
      long tmp = System.currentTimeMillis();
      while (true) {
        String tmpId = Long.toString(tmp);
        if (questions.get(tmpId) == null) {
          id = tmpId;
          questions.put(tmpId, this);
          break;
        }
        tmp++;
      }
    }
  }

  public String getId() {
    return id;
  }

  public void setOptions(String... options) {
    this.options = options;
  }

  @Override
  protected String getShowMessageScript() {
    String question = getMessage();
    MessageType type = getType();
    String[] options = getOptions();
    StringBuilder optionsBldr = new StringBuilder();
    // Each option adds ", 'text'" with quotes escaped; options Yes and No give ", 'Yes', 'No'".
    for (int i = 0; i < options.length; i++) {
      optionsBldr.append(", '").append(JavascriptBridge.escapeSingleQuote(options[i])).append("'");
    }
    // In MessageFormat, '' stands for a single quote. The result looks like showQuestion('css',
    // '1000', 'text', 'Yes', 'No');
    return MessageFormat.format("showQuestion(''{0}'', ''{1}'', ''{2}''{3});", 
        type.toCssClass(), getId(), JavascriptBridge.escapeSingleQuote(question), optionsBldr.toString());
  }

  public String[] getOptions() {
    return options;
  }

  public Future<Integer> getAnswer() {
    return answer;
  }

  public void answer(int option) {
    // Valid options are -1 through options.length - 1, and -1 means no choice was made. Options
    // must already be set, or this throws even for -1.
    if (option < -1 || options == null || options.length <= option) {
      throw new IllegalArgumentException();
    }
    List<QuestionListener> listeners;
    synchronized (this) {
      answer.set(option);
      listeners = this.listeners == null ? null : new CopyOnWriteArrayList<QuestionListener>(this.listeners);
    }
    // Once removed, get(id) throws NoSuchElementException for this question.
    questions.remove(id);
    // Sets the answer and copies the listeners under the lock, so a listener added concurrently
    // is notified either here or by addListener, not both.
    if (listeners != null) {
      for (QuestionListener listener : listeners) {
        listener.answered(this, option);
      }
    }
  }

  public boolean isAnswered() {
    return answer.isDone();
  }

  public void cancel() {
    // Cancelling does not notify listeners.
    answer.cancel(true);
    questions.remove(id);
  }

  @Override
  public FutureTask<Message> close() {
    FutureTask<Message> closeFuture = super.close();
    if (!isAnswered()) {
      // Closing an unanswered question answers it with -1
      answer(-1);
    }
    return closeFuture;
  }

  /**
   * Shares the lock with answer. A listener that is already registered is ignored. A listener
   * added after the answer is called right away with that answer.
   */
  public synchronized void addListener(QuestionListener listener) {
    if (listener == null) {
      throw new NullPointerException();
    }
    if (listeners == null) {
      listeners = new CopyOnWriteArrayList<QuestionListener>(new QuestionListener[] {listener});
      notifyAnswered(listener);
    } else if (!listeners.contains(listener)) {
      listeners.add(listener);
      notifyAnswered(listener);
    }
  }
  
  private void notifyAnswered(QuestionListener listener) {
    if (isAnswered()) {
      Integer answerValue = null;
      try {
        // If get fails, answerValue stays null and the listener receives -1.
        answerValue = answer.get();
      } catch (Exception e) {
        //ignore because we already know that the answer is done.
      }
      listener.answered(this, answerValue == null ? -1 : answerValue.intValue());
    }
  }

  public synchronized void removeListener(QuestionListener listener) {
    if (listener != null && listeners != null) {
      listeners.remove(listener);
    }
  }

  /**
   * Only questions that are still open can be found; unknown, answered and cancelled ids throw.
   */
  public static Question get(String id) {
    Question question = questions.get(id);
    if (question == null) {
      throw new NoSuchElementException(id);
    }
    return question;
  }
}
