package de.lornerex.melodia.stub

/** Friends, chat, listening along, jam, profiles, quests and linked apps. */
class SocialRoutes(s: StandInServer) {
    init {
    }
}
