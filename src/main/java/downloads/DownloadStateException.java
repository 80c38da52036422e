package downloads;

/** Thrown when the state of the downloads cannot be read. */
public class DownloadStateException extends Exception {}
