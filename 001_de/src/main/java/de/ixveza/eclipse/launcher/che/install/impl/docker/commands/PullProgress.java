/*
 * Turns the console output of docker pull into a progress fraction between 0 and 1. Four layer
 * expectations match lines shaped "<layer id>: <message>". "Pulling fs layer" only counts layers,
 * while the other three add fixed work units to a running total, which is divided by the layer
 * count times 3.2 units. A line starting with "Digest: " reports 1. The result for each line is
 * the largest value among the expectations that matched it.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker.commands;

import de.ixveza.eclipse.launcher.che.install.impl.commands.io.ExpectedOutputProgress;
import de.ixveza.eclipse.launcher.utils.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PullProgress extends ExpectedOutputProgress {
    static public final double DOWNLOAD_WORK_INCREMENT = 2D;
    static public final double VERIFY_WORK_INCREMENT = 0.2D;
    static public final double EXTRACT_WORK_INCREMENT = 1D;

    static public final double TOTAL_LAYER_WORK = DOWNLOAD_WORK_INCREMENT + VERIFY_WORK_INCREMENT + EXTRACT_WORK_INCREMENT;


    /**
     * Compares the text after the first ": " with one fixed message. These expectations never
     * report done or cancel.
     */
    static private abstract class PullProgressExpectation implements ExpectedOutputProgress.Expectation, MultiExpectation {
        private final String message;

        public PullProgressExpectation( String message ) {
            this.message = message;
        }

        @Override
        public double progress( String line ) {
            // For "a1b2c3: Pull complete" the id is "a1b2c3" and the message is "Pull complete".
            // Lines without ": ", or with another message, stay unmatched.
            int colon = line.indexOf( ": " );
            if ( colon != -1 ) {
                String id = line.substring( 0, colon ).trim();
                String lineMessage = line.substring( colon + 2 ).trim();
                if ( lineMessage.equals( message ) ) {
                    return progressForId( id );
                }
            }
            return UNMATCHED_PROGRESS;
        }

        protected abstract double progressForId( String id );

        @Override
        public boolean done() {
            return false;
        }

        @Override
        public boolean cancel( String line ) {
            return false;
        }
    }

    /**
     * These classes are inner, non-static classes so that progressForId can update the layer count
     * and work total of the enclosing PullProgress.
     */
    private class PullingFSLayerExpectation extends PullProgressExpectation {
        public PullingFSLayerExpectation() {
            super( "Pulling fs layer" );
        }

        @Override
        protected double progressForId( String id ) {
            // Only counts the layer and reports unmatched, so announcing a layer never moves the
            // progress.
            totalImageCount++;
            return UNMATCHED_PROGRESS;
        }
    }

    private class VerifyingChecksumExpectation extends PullProgressExpectation {
        public VerifyingChecksumExpectation() {
            super( "Verifying Checksum" );
        }

        @Override
        protected double progressForId( String id ) {
            return addProgress( DOWNLOAD_WORK_INCREMENT );
        }
    }

    private class DownloadCompleteExpectation extends PullProgressExpectation {
        public DownloadCompleteExpectation() {
            super( "Download complete" );
        }

        @Override
        protected double progressForId( String id ) {
            return addProgress( VERIFY_WORK_INCREMENT );
        }
    }

    private class PullCompleteExpectation extends PullProgressExpectation {
        public PullCompleteExpectation() {
            super( "Pull complete" );
        }

        @Override
        protected double progressForId( String id ) {
            return addProgress( EXTRACT_WORK_INCREMENT );
        }
    }

    private static class DigestExpectation extends AbstractFixedValueExpectation {
        public DigestExpectation() {
            super( 1D );
        }

        @Override
        protected boolean matches( String line ) {
            return line.startsWith( "Digest: " );
        }
    }



    /**
     * Number of layers announced so far; the denominator grows as more layers appear.
     */
    private int totalImageCount = 0;
    /**
     * Sum of the work units added by all layer events of this pull.
     */
    private double progress;



    public PullProgress() {
        expect( new PullingFSLayerExpectation() )
                .expect( new VerifyingChecksumExpectation() )
                .expect( new DownloadCompleteExpectation() )
                .expect( new PullCompleteExpectation() )
                .expect( new DigestExpectation() )
                ;
    }

    @Override
    public void run( InputStream in, ProgressMonitor monitor ) throws IOException {
        monitor.setCurrentTaskName( "Pulling Docker image - this might take a while." );
        super.run( in, monitor );
    }

    @Override
    protected String message( String line ) {
        return null;
    }

    /**
     * Example with two layers: the total is 2 × 3.2 = 6.4, so the first "Verifying Checksum" gives
     * 2 / 6.4 = 0.3125. If no layer has been counted yet, the denominator is 0, the double
     * quotient is infinite, and min caps it at 1.
     */
    protected double addProgress( double increment ) {
        double newProgress = progress + increment;
        progress = newProgress;
        double totalProgress = totalImageCount * TOTAL_LAYER_WORK;
        return Math.min( 1D, newProgress / totalProgress );
    }

    @Override
    protected double progress( List< Expectation > currentExpectations, String line ) {
        // Stays UNMATCHED_PROGRESS when no expectation claims the line; otherwise the highest
        // matched value wins.
        double totalProgress = Expectation.UNMATCHED_PROGRESS;
        for ( int i = 0; i < currentExpectations.size(); i++ ) {
            Expectation expectation = currentExpectations.get( i );
            double progress = expectation.progress( line );
            if ( progress != Expectation.UNMATCHED_PROGRESS ) {
                totalProgress = Math.max( totalProgress, progress );
            }
        }
        return totalProgress;
    }

}
