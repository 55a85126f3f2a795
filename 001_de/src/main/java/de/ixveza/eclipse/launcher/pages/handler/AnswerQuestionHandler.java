/*
 * Answers a pending Question from page script, where parameters[0] is the question id and
 * parameters[1] the option index. An unknown id is logged at FINE and returns null. Otherwise a
 * RuntimeException from answering is only logged, and close() is returned either way.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Question;

import java.util.NoSuchElementException;
import java.util.logging.Level;

/**
 * Action handler for answering questions from web page javascript
 */
public class AnswerQuestionHandler extends SimpleActionHandler {
	@Override
	public Object action(Launcher launcher, String id, String... parameters) {
		String questionId = parameters[0];
		int option = Integer.parseInt(parameters[1]);
		Question question;
		try {
			question = Question.get(questionId);
		} catch (NoSuchElementException e) {
			// Normal use case... The question is already closed
			launcher.log(Level.FINE, "No active question with id {0}", questionId, e );
			return null;
		}
		try {
			// Placeholders are {0} id, {1} message, {2} option and {3} option text; -1 logs as
			// <closed> instead of indexing the options.
			launcher.log(Level.FINER, "Answering question {0} with option {2} ({3}): {1}", questionId, question.getMessage(), option, option == -1?"<closed>":question.getOptions()[option]);
			question.answer(option);
		} catch (RuntimeException ex) {
			launcher.log(Level.SEVERE, "Failed to answer question {0} with option {1}", questionId, option, ex);
		}
		return question.close();
	}

}
