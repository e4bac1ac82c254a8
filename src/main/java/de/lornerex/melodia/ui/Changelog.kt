/*
 * Holds the app's release notes as a fixed in-memory list and decides, once per installed version,
 * whether the notes for the running build should be presented. pendingWhatsNew finds the running
 * build's entry through getCurrent and compares it with the version name last recorded under the
 * key "seen" in a private SharedPreferences file. markSeen writes that record, and it is the only
 * state shared between calls. A caller that presents the returned entry has to call markSeen
 * afterwards, otherwise the same entry is offered again. forVersion performs the same lookup for
 * any version name supplied from outside.
 */
package de.lornerex.melodia.ui

import android.content.SharedPreferences
import de.lornerex.melodia.BuildConfigCompat
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.data.compareVersionNames

/**
 * As a Kotlin object there is exactly one instance per process. The release list is built when the
 * object is first touched, while the preferences handle waits until a method that reads or writes
 * it runs. Kotlin's default lazy is synchronized, so the handle is created once even if several
 * threads reach it together. Nothing in the object depends on a particular screen, so any caller
 * with access to it sees the same "seen" record and the same list.
 */
object Changelog {

    /**
     * Entries run from newest to oldest, and every lookup below uses firstOrNull, so when two
     * entries compare equal the one nearer the top wins. That matters because both "3.40" and
     * "3.4" appear; they stay separate only while compareVersionNames does not report them as
     * equal. Each Release is built positionally from a version name, a date string, a headline and
     * a list of Change values. Each Change takes a ChangeKind, a heading and a description, and
     * the description may be left out, as one entry in the oldest release shows. Notes for a build
     * are only found if its entry's version string compares equal to the build's version name.
     */
    val releases: List<Release> = listOf(
        Release("3.40", "23.11.2026", "Deine Musik ist sicher", listOf(
            Change(ChangeKind.New, "Alles in den Lieblingssongs", "Alle Songs, die du früher heruntergeladen hast, landen einmalig automatisch in deinen Lieblingssongs. Sie spielen weiter wie gewohnt – nichts geht verloren."),
            Change(ChangeKind.New, "Danke!", "Ein kurzer Dialog erklärt, warum Melodia jetzt streamt und wie Offline-Hören geht."),
            Change(ChangeKind.Improved, "Meine Dateien", "„Meine Dateien“ (früher „Heruntergeladen“) erscheint nur noch, solange Dateien nicht in den Lieblingssongs stehen.")
        )),
        Release("3.39", "23.11.2026", "Melodia wie Spotify", listOf(
            Change(ChangeKind.New, "Antippen = sofort hören", "Suche, Für dich, Alben und Empfehlungen: antippen spielt den Song gleich ganz ab – gestreamt, ohne Download. Keine 30-Sekunden-Hörproben mehr."),
            Change(ChangeKind.New, "Lieblingssongs", "Der Tab „Favoriten“ zeigt deine Lieblingssongs – alles, was du mit ♥ markierst, auch gestreamte Songs. Deine alten Downloads findest du dort unter „Heruntergeladen“."),
            Change(ChangeKind.New, "Autoplay", "Ist die Warteschlange fast zu Ende, geht es mit ähnlichen Songs weiter – Melodia lernt mit, was du überspringst und was du ganz hörst. „Radio zu diesem Song“ im Song-Menü."),
            Change(ChangeKind.New, "Offline speichern", "In den Lieblingssongs „Offline speichern“ einschalten – sie landen auf dem Handy und laufen auch ohne Netz. Im Player lädt ⤓ einen gestreamten Song direkt aufs Handy."),
            Change(ChangeKind.Improved, "Neue Konten", "Wer neu bei Melodia ist, hört nur noch per Stream – Herunterladen gibt es dann nur als „Offline speichern“ aufs Handy.")
        )),
        Release("3.38", "20.11.2026", "Licht-Fernbedienung", listOf(
            Change(ChangeKind.New, "Licht-Fernbedienung", "Mehr › Licht-Fernbedienung: Strobo, Blitz und Blackout (gedrückt halten), Drop, Nebel, anderes Programm, Stimmung (ruhig / volle Power) und Farben – für die Lichtshow am Windows-PC, auch wenn du nicht am PC stehst."),
            Change(ChangeKind.Improved, "Stream-Chat", "Zuschauer können mit !strobo, !blitz und !farbe mitmachen, wenn du es am PC im Licht-Studio erlaubst.")
        )),
        Release("3.37", "19.11.2026", "Android-TV", listOf(
            Change(ChangeKind.New, "Melodia auf dem Fernseher", "Läuft jetzt auch auf Android-TV / Google TV und erscheint im TV-Startbildschirm. Großer Bildschirm für die Fernbedienung: Cover, Titel, Fortschritt, Zurück/Pause/Weiter."),
            Change(ChangeKind.New, "Fernseher als Lautsprecher", "Am PC oder Handy im Player auf das Geräte-Symbol und den Fernseher wählen – die Musik läuft dann am Fernseher. Die Lichtshow bleibt am Windows-PC und läuft im Takt mit."),
            Change(ChangeKind.Improved, "Immer erreichbar", "Der Fernseher geht nicht in den Bildschirmschoner und bleibt für Connect erreichbar. Mehr › Fernseher wechselt zurück in die Fernseh-Ansicht.")
        )),
        Release("3.36", "12.11.2026", "Zuhause & unterwegs", listOf(
            Change(ChangeKind.New, "Wecker mit Lieblingssong", "Mehr › Wecker: mit deinem Song (oder zufällig aus den Favoriten) aufwachen. Klingelt über dem Sperrbildschirm, die Lautstärke steigt langsam an, Schlummern und Aus direkt in der Benachrichtigung. Ohne Netz kommt der normale Weckton."),
            Change(ChangeKind.New, "Schlaf-Timer", "Im Player auf den Mond: nach 5 Minuten bis 2 Stunden oder am Ende des Songs wird die Musik langsam leiser und hält an."),
            Change(ChangeKind.New, "Offline-Pakete", "Mehr › Offline-Pakete: ganze Playlists (oder die Bibliothek) aufs Handy laden. Sie bleiben von selbst aktuell, auf Wunsch nur im WLAN – mit Anzeige, wie viel Speicher belegt ist."),
            Change(ChangeKind.New, "Android Auto", "Favoriten, Playlists, Bibliothek und Offline-Pakete direkt im Auto-Display, dazu Sprachsuche."),
            Change(ChangeKind.New, "Smart Home", "Mehr › Smart Home: Melodia meldet deinem Raspberry Pi, wenn der Wecker klingelt oder der Schlaf-Timer abläuft.")
        )),
        Release("3.35", "11.11.2026", "Karaoke & Remix", listOf(
            Change(ChangeKind.New, "Karaoke", "Im Player auf das Mikrofon (oder im Song-Menü „Karaoke & Remix“): großer mitlaufender Songtext, die Zeile füllt sich beim Singen, Gesang aus, leise oder normal. Am Songende geht es mit dem nächsten Song weiter."),
            Change(ChangeKind.New, "Remix-Regler", "Gesang, Schlagzeug, Bass und Rest einzeln regeln, stumm (M) oder solo (S), Voreinstellungen wie A cappella oder Ohne Schlagzeug und ein Tempo-Regler."),
            Change(ChangeKind.New, "„Klingt wie …“-Radio", "Im Song-Menü: Melodia sucht die ähnlichsten Songs deiner Bibliothek (Tempo, Tonart, Energie, Stil) und füllt die Warteschlange von selbst nach."),
            Change(ChangeKind.New, "Spuren vom KI-Helfer", "Die vier Spuren trennt der KI-Helfer (ab 1.2) einmal pro Song – bis dahin läuft der Text zum Original mit.")
        )),
        Release("3.34", "11.11.2026", "Gemeinsam", listOf(
            Change(ChangeKind.New, "Gemeinsame Playlists", "Community › Gemeinsam: Playlist anlegen, Freunde einladen und zusammen Songs aus euren Bibliotheken sammeln. Alle stimmen mit 👍/👎 ab, die beliebtesten stehen oben – mit eigenem Chat."),
            Change(ChangeKind.New, "Listening-Party", "Aus jeder gemeinsamen Playlist eine Party starten: alle hören synchron dasselbe, als Nächstes kommt der Song mit den meisten Stimmen. Der Gastgeber steuert, geht er, übernimmt jemand anderes."),
            Change(ChangeKind.New, "Dein Melodia-Jahr", "Dein Jahresrückblick als Story: Hörminuten, Top-Songs und -Interpreten, Hör-Typ, Lieblingsmonat, längste Serie – mit Teilen-Link.")
        )),
        Release("3.33", "07.11.2026", "Eigene Songtexte", listOf(
            Change(ChangeKind.New, "Eigene Songtexte", "Für Songs ohne Songtext (eigene Songs, Suno, Demos): im Player beim Songtext auf „✎ Eigener Text“ und den Text einfügen. Markierungen wie [Refrain] werden ausgeblendet, .lrc-Texte laufen sofort mit."),
            Change(ChangeKind.New, "Im Takt mit dem KI-Helfer", "„Mit dem KI-Helfer im Takt anpassen“: der KI-Helfer am PC findet, wann welche Zeile gesungen wird – danach läuft der Text Zeile für Zeile mit."),
            Change(ChangeKind.New, "Für alle bei eigenen Uploads", "Bei deinem eigenen Upload gilt der Songtext für alle, die ihn hören.")
        )),
        Release("3.32", "06.11.2026", "Live nebenbei", listOf(
            Change(ChangeKind.New, "Live-Streams im Hintergrund", "Beim Zuschauen oben auf ⌄ (oder Zurück): der Stream läuft unten als Mini-Leiste weiter – durch die App gehen, im Chat schreiben. Auch bei gesperrtem Handy und mit Steuerung in der Benachrichtigung."),
            Change(ChangeKind.New, "Nur Ton", "Bild aus, Ton läuft weiter – spart Akku und Daten. Die Mini-Leiste zeigt DJ, Cover und den aktuellen Song."),
            Change(ChangeKind.New, "Aufzeichnungen im Hintergrund", "Auch Aufzeichnungen lassen sich minimieren: Mini-Leiste mit aktuellem Song, läuft bei gesperrtem Handy weiter, Spulen und Pause in der Benachrichtigung. „Nur Ton“ gibt es auch hier."),
            Change(ChangeKind.New, "Eigene Musik hat Vorrang", "Startest du einen Song, schließt sich der Live-Stream automatisch – beim Schließen des Streams ist deine Warteschlange wieder da.")
        )),
        Release("3.31", "06.11.2026", "Twitch", listOf(
            Change(ChangeKind.New, "Twitch-Songwünsche", "Radio › Streaming › „Mit Twitch verbinden“ – !sr, !song, !wl und !oops wie bei Kick. Kick und Twitch gehen gleichzeitig, jeder Wunsch zeigt, woher er kommt."),
            Change(ChangeKind.New, "Kanalpunkte", "Wünsche mit Twitch-Kanalpunkten (🎁 in der Wunschliste) – gespielt = eingelöst, abgelehnt = Punkte zurück. Einstellen am PC.")
        )),
        Release("3.30", "05.11.2026", "Alben & EPs", listOf(
            Change(ChangeKind.New, "Alben & EPs hochladen", "Mehrere Dateien auf einmal wählen – Album-Name, Cover, Jahr, Album/EP/Single und die Reihenfolge festlegen, fertig."),
            Change(ChangeKind.New, "Neue Alben & EPs", "Auf der Startseite unter den Community-Songs. Jedes Album hat eine eigene Seite: Alle abspielen, Zufällig, Ganzes Album in meine Bibliothek (mit eigener Playlist)."),
            Change(ChangeKind.New, "Alben zusammenstellen", "Mehr › Eigene Songs: Alben aus vorhandenen Songs bauen, sortieren, bearbeiten – oder beim Hochladen gleich einem Album zuordnen.")
        )),
        Release("3.29", "05.11.2026", "Eigene Songs", listOf(
            Change(ChangeKind.New, "Eigene Songs hochladen", "MP3, WAV, FLAC, M4A, OGG, AIFF und mehr – mit Cover, Genre und Beschreibung. Der Server macht daraus eine Datei, die überall läuft, und dein Song ist sofort online."),
            Change(ChangeKind.New, "Von Melodia-Nutzern", "Ganz oben auf der Startseite: Songs der Community mit Angesagt / Neu / Beliebt. Antippen spielt ab (mit Spulen und Weiter), ♥ und „In meine Bibliothek“ im Menü."),
            Change(ChangeKind.New, "Eigene Songs verwalten", "Mehr › Eigene Songs: belegter Speicher (500 MB), Wiedergaben und Likes, bearbeiten, Cover ändern, löschen."),
            Change(ChangeKind.New, "Melden", "Fremde Musik oder Störendes melden – nach 3 Meldungen wird ein Song automatisch ausgeblendet, bis ein Admin entscheidet.")
        )),
        Release("3.28", "04.11.2026", "Chats & schönere Abzeichen", listOf(
            Change(ChangeKind.New, "Chats", "Eigener Bereich „Chats“ unten in der Leiste – mit Zahl für ungelesene Nachrichten, Suche und allen Freunden auf einen Blick."),
            Change(ChangeKind.New, "Songs teilen", "Mit ♪ den Song teilen, der gerade läuft. Dein Freund spielt ihn mit einem Tipp ab – oder lädt ihn, wenn er ihn noch nicht hat."),
            Change(ChangeKind.New, "Reaktionen & Emojis", "Nachricht lange drücken: ❤️ 🔥 😂 👍 😮 😢, kopieren oder löschen. Emojis direkt im Eingabefeld, nur-Emoji-Nachrichten erscheinen groß."),
            Change(ChangeKind.Improved, "Chat-Design", "Neue Blasen mit Gruppen, Tagestrennern, „schreibt …“-Animation und Mithören direkt im Chat."),
            Change(ChangeKind.Improved, "Quests nebenbei", "Geschaffte Quests werden automatisch gutgeschrieben – kein Abholen mehr, nur ein kurzer Hinweis. Quests sind kompakter unter Freunde & Profil."),
            Change(ChangeKind.Improved, "Abzeichen", "Kleine Abzeichen (hinter dem Namen, in Listen) sind jetzt extra fürs Kleine gezeichnet und bleiben scharf. Antippen zeigt das große Abzeichen.")
        )),
        Release("3.27", "03.11.2026", "Quests, Chat & Aufzeichnungen", listOf(
            Change(ChangeKind.New, "Quests", "Mehr › Freunde & Profil › Quests: jeden Tag 3 neue Tagesquests und jede Woche 3 Wochenquests – hören, entdecken, Freunden schreiben, On Air zuschauen. Abholen gibt XP, mit XP steigst du im Level auf."),
            Change(ChangeKind.New, "Profilrahmen", "Mit höherem Level schaltest du 8 gezeichnete Rahmen für dein Profilbild frei – von Neon über Vinyl und Gold bis Legende. Deine Freunde sehen sie in der Freundesliste und im Profil."),
            Change(ChangeKind.New, "Neue Abzeichen", "Aufgabenjäger, Questmeister, Dranbleiber, Unaufhaltsam, Entdecker, Plaudertasche, On-Air-Fan, Live-DJ und Resident-DJ."),
            Change(ChangeKind.New, "Chat unter Freunden", "Freunden direkt Nachrichten schreiben – mit „schreibt …“, Gelesen-Haken und Hinweis bei neuen Nachrichten. Eigene Nachrichten lassen sich (lange drücken) löschen."),
            Change(ChangeKind.New, "Aufzeichnungen", "On-Air-Sets bleiben nach der Sendung 30 Tage zum Nachschauen – mit Spulen und Songliste zum Antippen. Hat der DJ das Set geteilt, kannst du den Link weitergeben (ansehen geht auch ohne Melodia-Konto)."),
            Change(ChangeKind.Improved, "Besserer Ton", "On-Air-Sendungen kommen jetzt mit deutlich höherer Tonqualität bei dir an.")
        )),
        Release("3.26", "29.10.2026", "On Air: Live-DJs", listOf(
            Change(ChangeKind.New, "On Air", "Radio › On Air: Sieh, welche DJs gerade live sind, folge ihnen und schau im Vollbild zu – Bildschirm und Kamera des DJs oder der Melodia-Vollbild-Player mit seinem Song."),
            Change(ChangeKind.New, "Live-Chat", "Beim Zuschauen mit dem DJ und den anderen Zuschauern chatten."),
            Change(ChangeKind.New, "Live-Hinweis", "Geht ein DJ live, dem du folgst, zeigt Melodia oben einen Hinweis mit „Zuschauen“."),
            Change(ChangeKind.New, "DJ-Profile", "Name, Text und geprüfte Webseite der DJs. Selbst live gehen geht mit Melodia am PC (Windows-App oder Web-Player).")
        )),
        Release("3.25", "28.10.2026", "PC spiegeln", listOf(
            Change(ChangeKind.New, "Musik bleibt am PC", "Radio › Streaming zeigt jetzt, was am PC gerade läuft und was als Nächstes kommt. Du nimmst die Wünsche am Handy an, die Musik spielt weiter am PC (Windows-App mit Streamer-Modus)."),
            Change(ChangeKind.New, "PC-Status", "Grün = PC verbunden. Ist kein PC online, warten angenommene Wünsche und kommen automatisch, sobald Melodia am PC läuft.")
        )),
        Release("3.24", "28.10.2026", "Songwünsche aus dem Kick-Chat", listOf(
            Change(ChangeKind.New, "Streaming", "Radio › Streaming: Wünsche aus deinem Kick-Chat (!sr Interpret – Titel) annehmen – „Als Nächstes“, „Warteschlange“ oder ablehnen. Wünsche öffnen/schließen und Kick verbinden geht auch vom Handy."),
            Change(ChangeKind.New, "On-Stream-Modus", "Vollbild nur für die Wünsche: große Knöpfe, der Bildschirm bleibt an und das Handy vibriert bei neuen Wünschen – ideal neben dem Stream-PC."),
            Change(ChangeKind.New, "Auf diesem Gerät abspielen", "Wahlweise landen angenommene Wünsche direkt in der Warteschlange des Handys – sonst holt sie die Windows-App mit Streamer-Modus ab.")
        )),
        Release("3.23", "24.10.2026", "Verknüpfte Apps", listOf(
            Change(ChangeKind.New, "Verknüpfte Apps", "Unter Mehr › Freunde & Profil verknüpfst du Apps wie The Lounge Launcher per Code – dann steuern sie deine Musik: Play/Pause, Titel wechseln, Lautstärke und Playlisten."),
            Change(ChangeKind.New, "Sicher", "Die App darf nur die Wiedergabe steuern – kein Zugriff auf Konto, Passwort oder Freunde. Jederzeit trennbar.")
        )),
        Release("3.22", "23.10.2026", "Eigene Abzeichen", listOf(
            Change(ChangeKind.New, "Eigene Medaillen", "Alle Abzeichen und die 9 Ränge haben jetzt eigene Medaillen statt Emojis – je höher der Rang, desto edler (Sterne, Lorbeer, Edelsteine, Flügel)."),
            Change(ChangeKind.New, "Abzeichen hinter dem Namen", "Rang und bis zu 3 Abzeichen stehen jetzt hinter dem Namen – in der Freundesliste und im Profil, auf allen Geräten."),
            Change(ChangeKind.New, "Selbst auswählen", "Im eigenen Profil Abzeichen antippen, um bis zu 3 hinter deinem Namen zu zeigen – oder automatisch die besten.")
        )),
        Release("3.21", "23.10.2026", "Zwei-Faktor-Anmeldung", listOf(
            Change(ChangeKind.New, "Zwei-Faktor beim Anmelden", "Konten mit Zwei-Faktor-Anmeldung lassen sich jetzt auch in der App anmelden – Code aus der Authenticator-App, per WhatsApp oder per E-Mail. Optional diesem Gerät 30 Tage vertrauen."),
            Change(ChangeKind.New, "Stattdessen per E-Mail", "Falls App oder WhatsApp gerade nicht greifbar sind, kommt der Code auf Wunsch per E-Mail.")
        )),
        Release("3.20", "23.10.2026", "Neue Bilder", listOf(
            Change(ChangeKind.Improved, "Neue Bilder", "Neue, schärfere Bilder für alle Jahreszeiten und Saison-Designs – jetzt auch als echtes Querformat. Der Ladebildschirm richtet Licht, Wellen und Schrift am Logo im Bild aus.")
        )),
        Release("3.19", "22.10.2026", "Flüssiger Ladebildschirm", listOf(
            Change(ChangeKind.Improved, "Ladebildschirm", "Läuft jetzt flüssig und wird immer komplett gezeigt – auch wenn die App schneller fertig ist.")
        )),
        Release("3.18", "22.10.2026", "Jahreszeiten", listOf(
            Change(ChangeKind.New, "Ladebildschirm mit Jahreszeiten", "Frühling, Sommer, Herbst und Winter haben jeweils ein eigenes Bild – mit Blüten, Sommerlicht, fallendem Laub oder Schnee."),
            Change(ChangeKind.New, "Noch mehr Überraschungen", "Das Saison-Design hat übers Jahr verteilt noch ein paar Überraschungen mehr. 🎉")
        )),
        Release("3.17", "22.10.2026", "Öffentliche Playlisten", listOf(
            Change(ChangeKind.New, "Öffentliche Playlisten im Profil", "Playlisten, die du als Radio sendest, sehen deine Freunde jetzt in deinem Profil – ein Tipp, und sie laufen."),
            Change(ChangeKind.New, "Neuer Ladebildschirm", "Kamerafahrt ins Bild, Licht im Takt, Funken und zum Schluss ein Flug ins Logo.")
        )),
        Release("3.16", "21.10.2026", "Freunde, Profile & Wallpaper", listOf(
            Change(ChangeKind.New, "Freunde", "Freundes-Code teilen, Anfragen annehmen und sehen, wer online ist und was gerade läuft – mit einem Tipp mithören. Mehr › Freunde."),
            Change(ChangeKind.New, "Zum Mithören einladen", "Während du Musik hörst, lädst du Freunde ein. Einladungen erscheinen oben mit „Mithören“ oder „Nein danke“."),
            Change(ChangeKind.New, "Profil wie bei Discord", "Banner (Bild, animiertes GIF oder Farbverlauf), Status und „Über mich“. Dazu Ränge nach Hörzeit – von Neuling bis Ikone – und 22 Abzeichen. Mehr › Mein Profil."),
            Change(ChangeKind.New, "Wallpaper im Vollbild-Player", "Cover oder eigenes Bild als Hintergrund, der auf Bass und Beat reagiert: Bounce, Shake, Schaukeln, Farbverschiebung, Aufleuchten, Unschärfe und Glitch. Mit Vorlagen – für schnelle Musik „Uptempo / Hardstyle“. Mehr › Darstellung."),
            Change(ChangeKind.Improved, "Neue Bass-Erkennung", "Reagiert direkt und sicher auch bei schnellen Uptempo- und Hardstyle-Basslines – und genau dann, wenn du den Kick hörst."),
            Change(ChangeKind.New, "Saison-Designs", "Zu besonderen Zeiten im Jahr bekommt Melodia ein eigenes Design – auch beim Start und als Hintergrund im Vollbild-Player. Lass dich überraschen! An/aus unter Mehr › Saison-Design.")
        )),
        Release("3.15", "21.10.2026", "Neuer Admin-Bereich", listOf(
            Change(ChangeKind.New, "Admin wie am PC", "Anmeldung mit deinem Admin-Konto und Code per E-Mail statt Admin-Schlüssel. Mit Übersicht (Server, Downloads, Fehler), Nutzern, Moderation, Nachricht an alle und Protokoll."),
            Change(ChangeKind.New, "Nutzer verwalten", "Sperren, überall abmelden, zum Admin machen, Name/E-Mail ändern, neues Passwort, Speicherlimit, 2FA ausschalten, Konto löschen und Bibliothek ansehen."),
            Change(ChangeKind.Improved, "Automatisch sichtbar", "Admin-Konten sehen den Admin-Bereich unter Mehr sofort. Der alte Not-Schlüssel funktioniert weiterhin.")
        )),
        Release("3.14", "21.10.2026", "Dein Design auf allen Geräten", listOf(
            Change(ChangeKind.New, "Design auf allen Geräten", "Dein Design wird in deinem Konto gespeichert. Stellst du es auf PC, Web, iPhone oder Mac um, übernimmt Android es beim nächsten Start – und umgekehrt. Abschaltbar unter Mehr › Design auf allen Geräten."),
            Change(ChangeKind.New, "Profilbild", "Unter Mehr aufs Bild tippen und ein Foto wählen. Es erscheint auch bei deinen Freunden auf PC und Web.")
        )),
        Release("3.13", "21.10.2026", "Melodia spricht deine Sprache", listOf(
            Change(ChangeKind.New, "12 Sprachen", "Deutsch, Englisch, Türkisch, Polnisch, Russisch, Ukrainisch, Arabisch, Spanisch, Französisch, Italienisch, Niederländisch und Portugiesisch sind eingebaut. Umschalten unter Mehr › Sprache – sofort, ohne Neustart."),
            Change(ChangeKind.New, "Jede weitere Sprache", "70 weitere Sprachen übersetzt der Melodia-Server automatisch. Einmal ausgewählt, ist die Übersetzung gespeichert."),
            Change(ChangeKind.New, "Tutorial", "Beim ersten Start führt ein kurzer Rundgang durch alle Bereiche. Jederzeit wieder unter Mehr › Tutorial erneut ansehen.")
        )),
        Release("3.12", "15.10.2026", "Verschlüsselt über HTTPS", listOf(
            Change(ChangeKind.Improved, "Sichere Verbindung", "Melodia verbindet sich jetzt über https://music.example (verschlüsselt, mit Zertifikat) statt über die unverschlüsselte IP-Adresse. Login, Musik und Songdaten gehen nicht mehr im Klartext durchs Netz. Bestehende Einstellungen werden automatisch umgestellt.")
        )),
        Release("3.11", "15.10.2026", "Smart-DJ lernt mit", listOf(
            Change(ChangeKind.New, "Übergang bewerten", "Nach jedem Smart-Mix fragt der Vollbild-Player 30 Sekunden lang „Wie war der Übergang?“ 👍 👎. Auch unter Übergänge › Letzter Mix. Der Server merkt sich, welche Technik bei welchem Stil-Paar gut ankommt – für alle deine Geräte."),
            Change(ChangeKind.New, "Lernt auch aus Skips", "Springst du kurz nach einem Übergang weiter, zählt das als schlechtes Zeichen; hörst du den neuen Song weiter, als gutes (beides schwächer als ein Daumen). Die Grundregeln bleiben: Drop ausspielen, nie zwei Gesänge übereinander."),
            Change(ChangeKind.Improved, "KI-Analyse auf dem Server", "Mit dem neuen KI-Helfer (PC mit NVIDIA-Grafikkarte) werden Songs in Gesang, Schlagzeug, Bass und Rest zerlegt – Gesang, Kick, Intro und Outro werden viel genauer erkannt.")
        )),
        Release("3.10", "15.10.2026", "Smart-DJ: nie mehr mitten im Drop", listOf(
            Change(ChangeKind.Fixed, "Drops werden nicht mehr abgeschnitten", "Der alte Song spielt seinen letzten Refrain/Drop immer zu Ende. Der neue startet am Anfang (bzw. am ersten Beat) – sein Drop kommt, wenn der alte fertig ist."),
            Change(ChangeKind.New, "Gesang wird erkannt", "Nie zwei Gesänge übereinander. Lange EQ-Blends nur über Beat-Intros/-Outros, bei Songs ohne Intro/Outro kurz auf der Phrase oder Cut auf der Eins."),
            Change(ChangeKind.Improved, "Ausgeblendete Songs, Gerede im Musikvideo", "Bei ausgeblendeten Songs startet der neue mit dem Ausblenden. Gerede am Anfang von Musikvideos wird übersprungen.")
        )),
        Release("3.9", "15.10.2026", "Smart-DJ mit Server-Analyse", listOf(
            Change(ChangeKind.New, "Analyse auf dem Server", "BPM aus dem Song selbst, Taktraster mit der „Eins“, Phrasen, Intro/Drop/Outro, Mix-Punkte, Tonart und Genre – in voller Qualität für die ganze Bibliothek. Ohne Server-Update analysiert die App wie bisher selbst."),
            Change(ChangeKind.New, "Übergänge wie ein DJ", "Pro Songpaar die passende Technik: EQ-Blend (Intro über Outro auf der Phrase, Drop des neuen am Ende), Cut auf der Eins (direkt in den Drop), Build & Drop, Echo-Out, Bremse, Tempo-Brücke bis ~12 %."),
            Change(ChangeKind.Fixed, "Kein „dünner“ Mix mehr", "Der Bass wird jetzt innerhalb eines Schlags getauscht – es läuft immer genau ein Bass. Vorher hatten beide Songs in der Mitte kurz keinen Bass."),
            Change(ChangeKind.New, "Genre", "Aus dem Download, den Datei-Tags oder von Deezer – fließt in Smart-Reihenfolge und Technik-Wahl ein. Siehst du in den Übergangs-Einstellungen.")
        )),
        Release("3.8", "14.10.2026", "Smart-DJ", listOf(
            Change(ChangeKind.Fixed, "Tempo-Erkennung neu", "Kick, Snare und Hihat zählen jetzt alle mit. Vorher lag das Tempo bei Rock, Hip-Hop, Trap und Drum & Bass oft um ein Drittel daneben (z. B. 120 statt 90 BPM) – dann wurden die Beats falsch übereinandergelegt. Songs ohne Schlagzeug werden nicht mehr beatgemischt."),
            Change(ChangeKind.New, "Tonart, Energie, Stil", "Jeder Song bekommt Tonart (Camelot, z. B. „8A“), Energie und Stil (Hardstyle/Techno, EDM/House, Hip-Hop, Pop/Rock, Chill). Siehst du in den Übergangs-Einstellungen beim laufenden Song."),
            Change(ChangeKind.New, "Smart-Reihenfolge", "Smart-Mix schaut in die nächsten 3 oder 5 Songs der Warteschlange und zieht den passendsten nach vorne – auch bei Zufallswiedergabe. Kein Song wird mehr als 2× übersprungen, „Als Nächstes“ bleibt, wo es ist."),
            Change(ChangeKind.Improved, "Harmonisches Mischen", "Passende Tonarten laufen bis zu 32 Schläge übereinander, beißende nur kurz – und nie als Mashup."),
            Change(ChangeKind.New, "Bremse", "Bei harten Stil-/Tempo-Wechseln bremst der alte Song wie ein Plattenteller ab (Tempo und Tonhöhe fallen), der neue knallt auf der Eins rein. Tempo-Brücke nur noch bis ~20 % Unterschied."),
            Change(ChangeKind.Improved, "Taktgenauer Einstieg", "Der Mix startet auf einer 8-Takt-Phrase und der neue Song steigt gleich im Takt ein. Alle Songs werden einmal neu analysiert.")
        )),
        Release("3.7.2", "14.10.2026", "Übergänge ohne Aussetzer", listOf(
            Change(ChangeKind.Fixed, "Kein Stocken am Mix-Anfang", "Der Haupt-Player sprang zum neuen Titel, während noch Ton vom alten in seinem Puffer lag – das gab eine kurze Stille. Jetzt übernimmt der Mix-Player erst vollständig, dann wird umgeschaltet."),
            Change(ChangeKind.Fixed, "Kein Stocken im/nach dem Mix", "Takt-Angleichen springt nur noch, solange der neue Titel stumm ist, danach wird nur sanft nachgeführt. Das Tempo gleitet in wenigen, unhörbaren Schritten zurück statt in dutzenden."),
            Change(ChangeKind.Improved, "Genauer Start", "Der Mix wird 1,5 s früher vorbereitet und beide Player werden auf ±20 ms übereinandergelegt.")
        )),
        Release("3.7.1", "14.10.2026", "Kein Hängen mehr", listOf(
            Change(ChangeKind.Fixed, "„Melodia reagiert nicht“", "Große Antworten vom Server (Bibliothek, Geräte mit langen Warteschlangen) werden jetzt im Hintergrund verarbeitet statt im Haupt-Thread – die App bleibt flüssig, auch mit tausenden Titeln."),
            Change(ChangeKind.Fixed, "Smart-Mix-Analysen", "Werden jetzt als eigene Datei im Hintergrund gespeichert. Vorher konnte das Speichern beim Pausieren oder Schließen die App kurz einfrieren."),
            Change(ChangeKind.Fixed, "Endlosschleife abgesichert", "Bei Titeln ohne erkennbaren Takt konnte die Tempo-Erkennung hängen bleiben."),
            Change(ChangeKind.New, "Hänger-Bericht", "Hängt sich Melodia doch mal auf, steht unter Mehr › App „Hänger-Bericht teilen“ – damit lässt sich die genaue Ursache finden.")
        )),
        Release("3.7", "14.10.2026", "Echo-Modus", listOf(
            Change(ChangeKind.New, "Deine Echos als Geräte", "Einmal „Amazon verbinden“ im Geräte-Menü – danach stehen dort deine echten Echos (Namen wie in der Alexa-App, mit Online-Status). Kein AWS, keine Routinen."),
            Change(ChangeKind.New, "Echo fernsteuern", "Echo antippen → die Musik läuft dort an derselben Stelle weiter. Titel oder Playlist antippen, Weiter, Zurück, Pause, Spulen, Zufall, Wiederholen, „Als Nächstes“ – alles läuft auf dem Echo."),
            Change(ChangeKind.New, "Lautstärke", "Lautstärke des Echos stufenlos per Regler im Geräte-Menü."),
            Change(ChangeKind.New, "Zurückholen", "„Dieses Handy“ antippen: Echo stoppt, das Handy spielt an derselben Stelle weiter."),
            Change(ChangeKind.New, "Smart-Mix wie ein DJ-Set", "Neuer Mix-Stil „Party“ (Standard): keine Pausen mehr. Passt das Tempo, landet der Drop des neuen Songs genau am Ende des alten – mit Bass-Tausch, Filter und Echo. Sonst geht der alte Song auf dem Takt ins Echo und der neue startet sofort mit seinem Beat. „Sanft“ gibt es weiterhin."),
            Change(ChangeKind.New, "Smart-Mix Profi", "Tempo-Brücke (auch Hardstyle → 80er-Pop beatgenau: alter Song wird langsamer, neuer startet schneller), Mashup über 8/16/32 Takte (Beat vom alten, Gesang vom neuen), Songs kürzen (~2 / ~1 Min) und Effekte abschaltbar – Mehr › Übergänge."),
            Change(ChangeKind.Fixed, "Übergänge nicht mehr zu laut", "Nie mehr beide Songs voll gleichzeitig, Lautstärke-Angleich zurückhaltender und ein Begrenzer fängt Spitzen ab.")
        )),
        Release("3.6", "13.10.2026", "Melodia auf Alexa", listOf(
            Change(ChangeKind.New, "Auf Alexa abspielen", "Im Geräte-Menü (Lautsprecher-Symbol im Player) gibt es jetzt „Echo / Alexa“: die laufende Warteschlange geht samt Stelle im Song an deinen Echo. Mit dem Skill „Melodia Auslöser“ startet der Echo automatisch."),
            Change(ChangeKind.New, "Melodia-Skill", "„Alexa, sag Melodia, spiel meine Favoriten / die Playlist … / Musik von …“ – deine eigene Bibliothek auf dem Echo.")
        )),
        Release("3.5", "12.10.2026", "Hörproben für alles", listOf(
            Change(ChangeKind.Fixed, "Hörproben starten wieder zuverlässig", "Deezer-Vorschauen laufen nach kurzer Zeit ab – jetzt wird immer ein frischer Link geholt."),
            Change(ChangeKind.New, "Hörprobe von YouTube", "Gibt es einen Titel nicht bei Deezer, schneidet der Server 30 Sekunden aus dem YouTube-Audio – so lässt sich (fast) alles vor dem Download anhören.")
        )),
        Release("3.4", "12.10.2026", "Für dich – Empfehlungen wie Apple Music", listOf(
            Change(ChangeKind.New, "Für dich", "Dein täglicher Mix aus Künstlern, die zu deinem Geschmack passen – jeden Tag neu. Titel aus deiner Bibliothek werden nie vorgeschlagen."),
            Change(ChangeKind.New, "Neu von deinen Künstlern", "Neue Alben und Singles der Künstler, die du wirklich hörst."),
            Change(ChangeKind.New, "Weil du … hörst", "Titel ähnlicher Künstler zu deinen Favoriten."),
            Change(ChangeKind.New, "Hörer von … hören auch", "Aus dem Hörverhalten aller Melodia-Nutzer: Wer Bonez MC hört, hört auch …"),
            Change(ChangeKind.New, "Künstlerseiten", "Top-Titel, neueste Veröffentlichung, Alben, ähnliche Künstler und deine eigenen Titel. Öffnen über Empfehlungen, den Künstlernamen im Player oder „Zu Künstler“ im Menü."),
            Change(ChangeKind.New, "Nicht interessiert", "Empfehlung gedrückt halten, um Titel oder Künstler nicht mehr vorgeschlagen zu bekommen."),
            Change(ChangeKind.Improved, "Hörproben sofort", "Empfehlungen bringen ihre Hörprobe direkt mit – kein Suchen mehr.")
        )),
        Release("3.3", "12.10.2026", "Playlists zusammenführen", listOf(
            Change(ChangeKind.New, "In andere Playlist verschieben", "Playlist gedrückt halten › „In andere Playlist verschieben …“: alle Titel landen am Ende der gewählten Playlist (oder einer neuen), doppelte werden übersprungen. Das Original wird danach gelöscht – abschaltbar, dann wird nur kopiert.")
        )),
        Release("3.2", "12.10.2026", "Gedrückt halten", listOf(
            Change(ChangeKind.New, "Neues Menü für Titel", "In der Bibliothek und in Playlists einen Titel gedrückt halten: Abspielen, Als Nächstes, Warteschlange, Zu Playlist, Favorit, Teilen, Umbenennen, Löschen."),
            Change(ChangeKind.New, "Menü für Playlists", "Playlist gedrückt halten (oder ⋮): Abspielen, Zufällig, zur Warteschlange, Umbenennen, Duplizieren, als Radio senden, Löschen."),
            Change(ChangeKind.New, "Playlists umbenennen und duplizieren", "Geht jetzt direkt in der App – auch über ⋮ oben in einer geöffneten Playlist.")
        )),
        Release("3.1", "12.10.2026", "Startseite + Download vereint", listOf(
            Change(ChangeKind.New, "Download auf der Startseite", "Wie in der iOS-App: Der eigene Download-Tab ist weg. Oben auf der Startseite öffnet ein großer Such-Knopf die Suche mit allen Download-Optionen."),
            Change(ChangeKind.New, "Neue Suche im Vollbild", "Ergebnisse aus deiner Bibliothek, Alben und Titel mit Hörprobe direkt beim Tippen – plus deine letzten Suchen."),
            Change(ChangeKind.Improved, "Download-Optionen eingeklappt", "Plattform, Format, Qualität und Playlist sitzen in einer kleinen Leiste und werden gespeichert. Sie gelten jetzt auch für Empfehlungen und Alben."),
            Change(ChangeKind.Improved, "Fortschritt auf der Startseite", "Der laufende Download wird direkt unter dem Such-Knopf angezeigt – mit Abbrechen und „Jetzt abspielen“.")
        )),
        Release("3.0", "12.10.2026", "Vollbild-Mix-Animation", listOf(
            Change(ChangeKind.New, "Vollbild-Mix-Animation", "Beim Smart-Mix prallen beide Cover und Titel groß im Vollbild-Player aufeinander – mit Lichtblitz, Druckwellen und kurzem Beben. Ein-/ausschaltbar im Design-Studio › Player.")
        )),
        Release("2.9", "11.10.2026", "Changelog in der App", listOf(
            Change(ChangeKind.New, "„Was ist neu“", "Nach jedem Update zeigt Melodia einmal, was sich geändert hat."),
            Change(ChangeKind.New, "Alle Änderungen nachlesen", "Mehr › Was ist neu – alle Versionen auf einen Blick."),
            Change(ChangeKind.Improved, "Update-Hinweis", "Zeigt die Neuerungen, wenn der Server sie mitschickt – sonst erscheinen sie direkt nach dem Update."),
            Change(ChangeKind.Improved, "Mehr aufgeräumt", "Der Bereich „Verbindung“ mit der Server-Adresse ist raus.")
        )),
        Release("2.8", "11.10.2026", "Smart-Mix, neuer Vollbild-Player & Hörproben", listOf(
            Change(ChangeKind.New, "Smart-Mix & Überblenden", "Wie AutoMix bei Apple Music: Tempo wird angeglichen, Beats liegen übereinander, der Bass wird sauber getauscht. Einstellbar unter Mehr › Übergänge."),
            Change(ChangeKind.New, "Mix-Anzeige", "Im Mini-Player fahren beide Titelnamen aufeinander zu, das Cover dreht sich um. Im Vollbild-Player „Beat-Mix · 128 → 124 BPM“."),
            Change(ChangeKind.New, "Lautstärke angleichen & sanft pausieren", "Leise und laute Titel klingen gleich laut, Pause/Play blenden kurz aus und ein."),
            Change(ChangeKind.New, "Visualizer im Vollbild-Player", "Ring, Balken, Welle, Aura oder Partikel – in Akzent-, Cover-, Regenbogen- oder eigener Farbe. Bei Bass wackelt und pulsiert das Cover."),
            Change(ChangeKind.New, "30-Sekunden-Hörprobe", "In der Download-Suche, bei Alben und auf den Empfehlungen einfach auf ▶ tippen."),
            Change(ChangeKind.New, "Spotify, Apple Music & Deezer", "Als Download-Plattform wählbar. Ein eingefügter Link wählt die Plattform automatisch."),
            Change(ChangeKind.New, "WAV-Format", "Verlustfrei herunterladen."),
            Change(ChangeKind.Improved, "Download-Einstellungen bleiben gespeichert"),
            Change(ChangeKind.Improved, "Empfehlungen mit Vorschaubild", "YouTube-Thumbnail und sauberer Titel statt Videoname."),
            Change(ChangeKind.Improved, "Treffer aus deiner Bibliothek zuerst", "Songs, die du schon hast, stehen in der Suche oben und spielen direkt ab."),
            Change(ChangeKind.Fixed, "Update-Erkennung", "Neue Versionen werden jetzt zuverlässig erkannt (auch wenn nur die Versionsnummer höher ist).")
        ))
    )

    /**
     * Because of lazy, appContext is only read when pendingWhatsNew or markSeen first runs, not
     * when the object is loaded, so appContext must already be usable by then. MODE_PRIVATE limits
     * the "melodia_changelog" file to this app. The code here stores a single string in it, under
     * "seen": the version name last marked. That value is absent on a fresh install and after the
     * app's data has been cleared. pendingWhatsNew treats that absence as the case that needs the
     * install-time check.
     */
    private val prefs: SharedPreferences by lazy { appContext.getSharedPreferences("melodia_changelog", android.content.Context.MODE_PRIVATE) }

    /**
     * Scans from the top and returns the first entry for which compareVersionNames against
     * BuildConfigCompat.versionName yields 0. The match therefore follows whatever that function
     * treats as the same version, not plain string equality. The result is null when the running
     * build has no entry in releases, and pendingWhatsNew then announces nothing. Nothing is
     * cached: every call repeats the linear scan over the list, which stays cheap at a few dozen
     * entries.
     */
    fun getCurrent(): Release? = releases.firstOrNull { compareVersionNames(it.version, BuildConfigCompat.versionName) == 0 }

    /**
     * Performs the same top-down lookup as getCurrent, but against a name chosen by the caller, so
     * it can return notes for a version other than the installed one. It returns null when no
     * entry compares equal to the given name. It never touches the preferences, so calling it
     * neither reads nor changes the "seen" record that pendingWhatsNew relies on.
     */
    fun forVersion(name: String): Release? = releases.firstOrNull { compareVersionNames(it.version, name) == 0 }

    /** Die noch nicht gesehene, zur laufenden Version passende Änderungsliste (oder null). */
    fun pendingWhatsNew(): Release? {
        // This return happens before the preferences are read, so a build without an entry never
        // records itself here. "seen" keeps its older value, and the next build that has an entry
        // is compared against that older value. Example: "seen" holds 3.38, then a build with no
        // entry runs, then 3.40 arrives. The 3.40 entry is still offered, because it is compared
        // with 3.38 and not with the build in between.
        val cur = getCurrent() ?: return null   // installierte Version ohne Changelog-Eintrag → nichts zeigen
        // A null result means no version has ever been recorded, which routes control to the
        // install-time check. Any stored string, whatever its value, skips that check and goes
        // straight to the comparison at the end.
        val seenRaw = prefs.getString("seen", null)
        if (seenRaw == null) {
            // Frische Installation (erste Installation == letztes Update): nichts ankündigen, nur die Version merken.
            val si = runCatching {
                // The single-argument-flags form of getPackageInfo is deprecated on newer Android
                // releases in favor of an overload taking PackageInfoFlags. The annotation only
                // silences that warning; the call itself still runs. A flags value of 0 asks for
                // no optional data, and the basic fields returned include the install and update
                // timestamps used below. runCatching turns any exception, such as the package not
                // being found, into a null result instead of letting it escape.
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            }.getOrNull()
            // firstInstallTime and lastUpdateTime are equal until the package is updated for the
            // first time. Equality therefore means the running build is the one originally
            // installed, and there is nothing new to announce to this user. When the package info
            // could not be read and si is null, this check is skipped. Control then falls through
            // to the update branch, so the notes are shown rather than silently dropped.
            if (si != null && si.firstInstallTime == si.lastUpdateTime) {
                // Recording the version here sends later calls to the final comparison, which
                // stays at null until a different build is running. Example: a fresh install of
                // 3.40 stores "3.40". On the next call, getCurrent matched that same name with a
                // result of 0, so comparing cur.version with "3.40" gives 0, not above 0, and
                // nothing is shown.
                markSeen(); return null
            }
            // This branch does not write "seen", so every call returns cur until the caller
            // invokes markSeen. It is reached when the timestamps differ but no version was
            // recorded. That happens after an update from a build that never stored one, or when
            // app data was cleared after an update.
            return cur   // Update ohne gemerkte Version: anzeigen
        }
        // Only a current version that compareVersionNames ranks strictly above the recorded one is
        // announced. A result of 0 means this build was already marked, and a negative result, as
        // after a downgrade below the recorded version, also returns null. Only the running
        // build's entry is returned. With "3.36" recorded and 3.40 running, the result is the 3.40
        // entry alone, and 3.37 to 3.39 are not part of it. The record is not updated here either,
        // so the same entry is returned until markSeen runs.
        return if (compareVersionNames(cur.version, seenRaw) > 0) cur else null
    }

    /**
     * Stores BuildConfigCompat.versionName rather than cur.version, so the saved string is exactly
     * the running build's name. The later comparison still holds, because getCurrent matched its
     * entry against that same name. Calling it while the running build has no entry still moves
     * the record forward, so the next build is then compared with this one. pendingWhatsNew calls
     * it itself on a fresh install; for the update paths, the caller is responsible for calling
     * it.
     */
    fun markSeen() {
        // apply() updates the in-memory preferences at once and writes to storage asynchronously,
        // so the calling thread is not blocked. A pendingWhatsNew call made straight afterwards
        // already reads the new value and returns null for this build.
        prefs.edit().putString("seen", BuildConfigCompat.versionName).apply()
    }
}
