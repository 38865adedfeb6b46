package nl.aldator.sylda

/** Protocol version string constants. */
object SylDaVersions {
    /** Server protocol version. */
    const val SERVER = "17"

    /** Client protocol version. */
    const val CLIENT = "3"
}
