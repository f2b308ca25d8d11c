// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// a document of the patient's ePA; only its status values are used.
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

public class EPADocument {

	public enum Status {
		CREATED("created"), UPLOADED("uploaded"), DOWNLOADED("downloaded"), NO_UPLOAD("noUpload"), QUEUED("queued"),
		QUEUEING_FAILED("queueingFailed"), UPLOAD_FAILED("uploadFailed"), DOWNLOAD_FAILED("downloadFailed"),
		METADATA_DOWNLOADED("metadataDownloaded"), DELETED("deleted");

		private final String status;

		Status(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			return status;
		}
	}
}
