/*
 * Holds a profile's optional name, bio and avatar URL plus a non-null public flag.
 */
package app.soldaria.upload

data class ProfileState(
    val displayName: String?,
    val bio: String?,
    val avatarUrl: String?,
    val `public`: Boolean,
)
