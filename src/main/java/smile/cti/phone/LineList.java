package smile.cti.phone;

import java.util.Vector;

import smile.cti.client.LineInfo;

/**
 * The lines of the phone engine.
 */
public class LineList extends Vector<Line> {

    /**
     * Lines whose pane is in any state but 0 (idle) count as active.
     */
    public int getActiveLinesCount() {
        int count = 0;
        for (int i = 0; i < size(); i++) {
            if (((LineInfo) get(i).getLinePane()).getState() != 0)
                count++;
        }
        return count;
    }
}
