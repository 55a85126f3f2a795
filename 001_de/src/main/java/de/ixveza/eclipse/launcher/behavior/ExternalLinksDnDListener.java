package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.File;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;

/**
 * Only a single file dropped while the start page is shown is imported, into the model's active
 * tab; dropping several files there shows a hint instead.
 */
public class ExternalLinksDnDListener implements EventHandler<DragEvent> {

    private final Launcher launcher;
    private PageNavigationManagement pageNavigationManagement;

    public ExternalLinksDnDListener(Launcher launcher) {
        this.launcher = launcher;
        this.pageNavigationManagement = new PageNavigationManagement(launcher);
    }

    @Override
    public void handle(DragEvent event) {
        boolean success = false;
        Dragboard dragboard = event.getDragboard();
        if (dragboard != null && dragboard.hasFiles()) {
            // The drop is reported as completed whenever files were present, even when the current
            // page is not the start page and nothing is imported.
            success = true;
            /*
             * Check if we are on the startpage and only accept dropping if we are on the startpge, do we need dedicated
             * support for dropping on other pages? Maybe just dragging text/text-files to the target page, like SVN
             * urls?
             */

            /*
             * TODO: Whatever happens on drop we should probably check if it's a good idea to show a loading bar in this
             * start-page (and or always)
             */

            /*
             * TODO: Request file size and progress show files with filtering either according to extension or check if
             * we can parse them as XML
             */

            if (launcher.getCurrentPage() instanceof StartPage) {
                if (dragboard.getFiles().size() == 1) {
                    File droppedFile = dragboard.getFiles().get(0);
                    pageNavigationManagement.importProfile(droppedFile, launcher.getModel().getActiveTab());
                } else {
                    // error dropping multiple files
                    launcher.showMessage(MessageType.INFO, "StartPage.DropOneProfile"); //$NON-NLS-1$
                }
            }
        }

        event.setDropCompleted(success);
        // Consuming stops the drop from reaching further handlers.
        event.consume();

    }

}
