/*
 * Immutable signature-capture request holding a file name, label edits and a prompt index.
 * Instances are built with the nested builder; the public no-argument constructor leaves the three
 * fields at null, null and 0.
 */
package com.valrefen.poilib;

public final class SigCapRequest {
    private final String filename;
    private final PoiLabelCollection edits;
    private final int promptIndex;

    public SigCapRequest() {
        this(null, null, 0);
    }

    private SigCapRequest(String filename, PoiLabelCollection edits, int promptIndex) {
        this.filename = filename;
        this.edits = edits;
        this.promptIndex = promptIndex;
    }

    public String getFilename() {
        return filename;
    }

    public PoiLabelCollection getEdits() {
        return edits;
    }

    public int getPromptIndex() {
        return promptIndex;
    }

    /**
     * Mutable builder whose unset fields default to null and 0. Each build takes the current
     * values, so one builder can produce several requests.
     */
    public static final class SigCapRequestBuilder {
        private String filename;
        private PoiLabelCollection edits;
        private int promptIndex;

        public SigCapRequestBuilder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public SigCapRequestBuilder edits(PoiLabelCollection edits) {
            this.edits = edits;
            return this;
        }

        public SigCapRequestBuilder promptIndex(int promptIndex) {
            this.promptIndex = promptIndex;
            return this;
        }

        public SigCapRequest build() {
            return new SigCapRequest(filename, edits, promptIndex);
        }
    }
}
