package com.beldarex.doc;

import java.awt.Point;

import javax.swing.JComponent;

import com.report.swing.BackgroundTask;

/**
 * Reads a document from a URL in loadDocument and then passes it to the owner at the given point.
 */
class DocumentLoadTask extends BackgroundTask
{
    /**
     * URL of the document to load.
     */
    private final String url;

    /**
     * Position where the document is shown.
     */
    private final Point point;

    /**
     * The result.
     */
    private DragData document;

    /**
     * Constructor.
     *
     * @param parent component passed to the task.
     */
    DocumentLoadTask(DocPane owner, JComponent parent, String url, Point point)
    {
        super(parent);

        this.owner = owner;
        this.url = url;
        this.point = point;
    }

    /**
     * Long running code. Read document from url.
     */
    public void execute() throws Exception
    {
        this.document = DocUtils.openUrl(this.url);
    }

    /**
     * Shows the loaded document.
     */
    public void finished()
    {
        // document stays null unless loadDocument completed.
        this.owner.displayDocument(this.document, this.point);
    }

    final DocPane owner;
}
