// Stand-in for NewPipe Extractor's org.schabi.newpipe.extractor.exceptions (ExtractionException,
// ContentNotAvailableException): thrown when the service says a video is gone.
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String) : Exception(message)

class ContentNotAvailableException(message: String) : ExtractionException(message)
