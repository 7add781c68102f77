/*
 * Builds the whole Compose UI from one SeldeVoViewModel. The entry composable chooses between the
 * login, the startup progress screen and the main shell. The shell draws an optional side rail
 * beside the content for vm.currentScreen. Screens read their state from view model properties and
 * send user actions back through view model methods, method references or small wrapper objects
 * built around vm. Navigation goes through vm.navigate, and the shell then shows whatever screen
 * the view model holds. The shell also owns the session's two players and the rail's visibility
 * flag, and it stacks a busy overlay and an optional update overlay above every screen.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxPanel
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import tv.seldevo.nativeplayer.data.SupportReportContext
import tv.seldevo.nativeplayer.model.SessionInfo
import tv.seldevo.nativeplayer.ui.ConsumeSportsReadyNoticeRef
import tv.seldevo.nativeplayer.ui.EnsureEpg
import tv.seldevo.nativeplayer.ui.ExitMultiViewRef
import tv.seldevo.nativeplayer.ui.LiveChannelsForCategoryRef
import tv.seldevo.nativeplayer.ui.Logout
import tv.seldevo.nativeplayer.ui.MoveCategory
import tv.seldevo.nativeplayer.ui.OpenLastChannelInGuide
import tv.seldevo.nativeplayer.ui.PlaySportsChannelRef
import tv.seldevo.nativeplayer.ui.PreviewUrlRef
import tv.seldevo.nativeplayer.ui.RefreshTvGuideFromHome
import tv.seldevo.nativeplayer.ui.SelectChannel
import tv.seldevo.nativeplayer.ui.SelectSportsLeagueRef
import tv.seldevo.nativeplayer.ui.SetGuideInteractionBusy
import tv.seldevo.nativeplayer.ui.SetMultiViewSlotRef
import tv.seldevo.nativeplayer.ui.ToggleCategoryHidden
import tv.seldevo.nativeplayer.ui.ToggleFavorite
import tv.seldevo.nativeplayer.ui.ToggleLiveChannelHiddenInGuide
import tv.seldevo.nativeplayer.ui.ToggleLiveChannelHiddenInSettings
import tv.seldevo.nativeplayer.ui.UpdatePlaylistManually
import tv.seldevo.nativeplayer.ui.UpdateSettingsFromGuide
import tv.seldevo.nativeplayer.ui.UpdateSettingsFromSettingsScreen
import tv.seldevo.nativeplayer.ui.screens.LiveScreen
import tv.seldevo.nativeplayer.ui.screens.MultiViewScreen
import tv.seldevo.nativeplayer.ui.screens.SettingsScreen
import tv.seldevo.nativeplayer.ui.screens.SportsScreen
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.BackFromMovieDetail
import tv.seldevo.nativeplayer.ui.BackFromSeriesDetail
import tv.seldevo.nativeplayer.ui.EpisodeProgress
import tv.seldevo.nativeplayer.ui.IsFavorite
import tv.seldevo.nativeplayer.ui.NavigateRef
import tv.seldevo.nativeplayer.ui.PlayContinueWatchingRef
import tv.seldevo.nativeplayer.ui.PlayEpisode
import tv.seldevo.nativeplayer.ui.RemoveFromContinueWatching
import tv.seldevo.nativeplayer.ui.SeldeVoAppRailKeyHandler
import tv.seldevo.nativeplayer.ui.ToggleFavoriteRef
import tv.seldevo.nativeplayer.ui.UpdatePlaylistManuallyRef
import tv.seldevo.nativeplayer.ui.UpdatePlaylistManuallyFromSeries
import tv.seldevo.nativeplayer.ui.UpdateSearchQuery
import tv.seldevo.nativeplayer.ui.components.BusyOverlay
import tv.seldevo.nativeplayer.ui.components.LuxBackground
import tv.seldevo.nativeplayer.ui.components.LuxNavItem
import tv.seldevo.nativeplayer.ui.components.UpdateOverlay
import tv.seldevo.nativeplayer.ui.components.VideoSurface
import tv.seldevo.nativeplayer.ui.components.rememberSeldeVoPlayer
import tv.seldevo.nativeplayer.ui.screens.CatalogScreen
import tv.seldevo.nativeplayer.ui.screens.FavoritesScreen
import tv.seldevo.nativeplayer.ui.screens.HomeScreen
import tv.seldevo.nativeplayer.ui.screens.LoginScreen
import tv.seldevo.nativeplayer.ui.screens.MovieDetailScreen
import tv.seldevo.nativeplayer.ui.screens.PlayerScreen
import tv.seldevo.nativeplayer.ui.screens.ProfilesScreen
import tv.seldevo.nativeplayer.ui.screens.SearchScreen
import tv.seldevo.nativeplayer.ui.screens.SeriesDetailScreen
import tv.seldevo.nativeplayer.ui.screens.StartupLoadingScreen

// Content types whose categories Settings organises.
private val organised = listOf(ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES)

// Screens the side rail lists, in rail order.
private val railScreens = listOf(
    AppScreen.HOME to "Home",
    AppScreen.LIVE to "Live TV",
    AppScreen.SPORTS to "Sports",
    AppScreen.MOVIES to "Movies",
    AppScreen.SERIES to "Series",
    AppScreen.FAVORITES to "Favorites",
    AppScreen.SEARCH to "Search",
    AppScreen.SETTINGS to "Settings",
)

/**
 * The app shell: the login without saved credentials, the startup progress while the first load
 * runs, and otherwise the screen for the view model's current screen beside the side rail.
 */
@Composable
fun SeldeVoApp(vm: SeldeVoViewModel = viewModel()) {
    // Order matters here. Missing credentials are checked before startupLoading, so a logged-out
    // user sees the login even if the startup flag is still set, and the shell appears only once
    // both checks pass.
    when {
        // The login screen gets the current error and loading flag plus vm::login as a function
        // reference, so a login attempt and its outcome both flow through the view model.
        vm.credentials == null -> LoginScreen(vm.error, vm.loading, vm::login)
        // The nine values are passed by position, so their order must match StartupLoadingScreen's
        // parameter list; swapping two values of the same type would still compile.
        vm.startupLoading -> StartupLoadingScreen(
            vm.startupStage,
            vm.startupProgress,
            vm.startupDetail,
            vm.startupLiveCount,
            vm.startupEpgCompleted,
            vm.startupEpgFound,
            vm.startupEpgTotal,
            vm.startupMovieCount,
            vm.startupSeriesCount
        )
        else -> SeldeVoShell(vm)
    }
}

/**
 * Kept apart from SeldeVoApp, so the shell's remembered state, including railVisible, exists only
 * while it is composed. It starts fresh each time the shell re-enters composition, for example
 * after logging out and back in.
 */
@Composable
private fun SeldeVoShell(vm: SeldeVoViewModel) {
    // Read once per recomposition. The back handler and every branch below work from this same
    // value, so they always agree on which screen is shown.
    val screen = vm.currentScreen
    // This one settings object supplies the buffer preset to both players and to every video
    // surface below, and the player and guide options further down.
    val settings = vm.settings
    // One live and one VOD player for the whole session, so the guide preview and the fullscreen
    // player hand the same stream over without a restart.
    val livePlayer = rememberSeldeVoPlayer(settings.bufferPreset)
    // Differs from the live player only by vodOptimized = true. PlayerScreen receives both
    // players.
    val vodPlayer = rememberSeldeVoPlayer(settings.bufferPreset, vodOptimized = true)
    // Starts hidden. The row's key handler receives this state, and picking a rail item sets it
    // back to false.
    val railVisible = remember { mutableStateOf(false) }
    // The player and multiview screens fill the display, so the rail is never drawn there even if
    // railVisible is true. The key handler gets the same flag.
    val railEligible = screen != AppScreen.PLAYER && screen != AppScreen.MULTIVIEW
    // Handed to the rail key handler together with the rail state, so key handling can move focus
    // as well as change visibility.
    val focusManager = LocalFocusManager.current
    // Only movies open their detail screen first; every other type goes straight to play. For
    // example, a series picked from search or favourites is played, not opened in
    // SeriesDetailScreen.
    val openEntry: (MediaEntry) -> Unit = { if (it.type == ContentType.MOVIE) vm.openMovie(it) else vm.play(it) }

    // Registered before the screens, so a screen's own back handling comes first.
    BackHandler(enabled = screen != AppScreen.HOME && screen != AppScreen.PLAYER && screen != AppScreen.PROFILES) {
        // The handler is re-registered on each recomposition, so this when always acts on the
        // screen currently shown. On Home, Player and Profiles it is disabled, and back falls
        // through to other handlers or the system.
        when (screen) {
            // Detail screens return through backFromDetail instead of going straight Home.
            AppScreen.MOVIE_DETAIL, AppScreen.SERIES_DETAIL -> vm.backFromDetail()
            // Multiview leaves through exitMultiView, the same call its own exit wrapper makes,
            // rather than a plain navigate.
            AppScreen.MULTIVIEW -> vm.exitMultiView()
            else -> vm.navigate(AppScreen.HOME)
        }
    }

    // Box draws its children in order, so BusyOverlay and UpdateOverlay, composed after
    // LuxBackground, cover every screen.
    Box(Modifier.fillMaxSize()) {
        // Rail and content share one themed backdrop.
        LuxBackground {
            // onKeyEvent on the row sees key events that no focused child consumed. It covers both
            // the rail and the content, and it receives railEligible so it can tell when the rail
            // is not allowed.
            Row(Modifier.fillMaxSize().onKeyEvent(SeldeVoAppRailKeyHandler(railEligible, vm, focusManager, railVisible))) {
                // Both must hold. On player screens a leftover true leaves the rail hidden instead
                // of drawing it over playback.
                if (railEligible && railVisible.value) {
                    // A fixed 210 dp column. The content Box takes the remaining width through its
                    // weight.
                    Column(
                        Modifier.width(210.dp).fillMaxHeight().background(LuxPanel).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text("SELDEVO", Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = LuxGold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.2.sp)
                        // Rows follow railScreens order. Profiles, the player, the detail screens
                        // and multiview have no rail entry and are reached only through other
                        // actions.
                        railScreens.forEach { (target, label) ->
                            LuxNavItem(label, active = target == screen, requestFocus = target == screen) {
                                // The rail is hidden before navigating, so the target screen opens
                                // at full width.
                                railVisible.value = false
                                vm.navigate(target)
                            }
                        }
                    }
                }
                // weight(1f) fills whatever the rail leaves, so the content spans the full width
                // whenever the rail is hidden.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Only one screen is composed at a time, so leaving a screen drops its
                    // composition state.
                    when (screen) {
                        // Home receives counts rather than lists for sports. sportsChannelCount is
                        // the size of sportsCandidateChannels(), recomputed on every recomposition
                        // of the shell.
                        AppScreen.HOME -> HomeScreen(
                            session = vm.session,
                            activeProfile = vm.activeProfile,
                            profilesCount = vm.profiles.size,
                            lastPlayed = vm.lastPlayed(),
                            continueWatching = vm.continueWatching(),
                            sportsLiveCount = vm.sportsLiveCount(),
                            sportsChannelCount = vm.sportsCandidateChannels().size,
                            sportsScanning = vm.sportsScanning,
                            sportsBackgroundLoading = vm.sportsBackgroundLoading,
                            sportsBackgroundCategory = vm.sportsBackgroundCategory,
                            sportsBackgroundReady = vm.sportsBackgroundReady,
                            onNavigate = NavigateRef(vm),
                            onResume = { vm.play(it, AppScreen.HOME) },
                            onContinue = PlayContinueWatchingRef(vm),
                            onRemoveContinue = RemoveFromContinueWatching(vm),
                            onProfiles = { vm.navigate(AppScreen.PROFILES) }
                        )
                        // Movies and Series share CatalogScreen. They differ in content type,
                        // refresh wrapper and entry action: movies open through openMovie.
                        AppScreen.MOVIES -> CatalogScreen(
                            title = "Movies",
                            eyebrow = "MOVIES",
                            categories = vm.visibleCategories(ContentType.MOVIE),
                            selectedCategory = vm.selectedCategories[ContentType.MOVIE],
                            entries = vm.catalogForDisplay(ContentType.MOVIE),
                            searchEntries = vm.catalogForSearch(ContentType.MOVIE),
                            refreshStatus = vm.playlistRefreshStatus,
                            onRefresh = UpdatePlaylistManuallyRef(vm),
                            onCategory = { vm.loadCategory(ContentType.MOVIE, it) },
                            onEntry = { vm.openMovie(it) }
                        )
                        // Same shape as Movies, but entries open through openSeries and refresh
                        // uses the series-specific wrapper.
                        AppScreen.SERIES -> CatalogScreen(
                            title = "Series",
                            eyebrow = "SERIES",
                            categories = vm.visibleCategories(ContentType.SERIES),
                            selectedCategory = vm.selectedCategories[ContentType.SERIES],
                            entries = vm.catalogForDisplay(ContentType.SERIES),
                            searchEntries = vm.catalogForSearch(ContentType.SERIES),
                            refreshStatus = vm.playlistRefreshStatus,
                            onRefresh = UpdatePlaylistManuallyFromSeries(vm),
                            onCategory = { vm.loadCategory(ContentType.SERIES, it) },
                            onEntry = { vm.openSeries(it) }
                        )
                        // The detail is read once here, so all the arguments below see the same
                        // value.
                        AppScreen.MOVIE_DETAIL -> {
                            // May be null. Each use below guards it, so favourite and play do
                            // nothing and isFavorite is false while no movie is selected.
                            val detail = vm.selectedMovieDetail
                            // The resume position comes from vm.playbackPosition for the same
                            // movie that Play starts, from MOVIE_DETAIL as its origin screen.
                            MovieDetailScreen(
                                detail = detail,
                                isFavorite = detail != null && IsFavorite(vm)(detail.movie),
                                resumePositionMs = vm.playbackPosition(detail?.movie),
                                onBack = BackFromMovieDetail(vm),
                                onFavorite = { detail?.let { ToggleFavoriteRef(vm)(it.movie) } },
                                onPlay = { detail?.let { vm.play(it.movie, AppScreen.MOVIE_DETAIL) } }
                            )
                        }
                        // Same null handling as the movie detail. Episode playback and per-episode
                        // progress go through wrapper objects instead of lambdas.
                        AppScreen.SERIES_DETAIL -> {
                            // Null until a series is selected; favourite then does nothing and
                            // isFavorite is false.
                            val detail = vm.selectedSeriesDetail
                            // Unlike the movie detail, no resume position is passed here. Progress
                            // is looked up per episode through progressForEpisode.
                            SeriesDetailScreen(
                                detail = detail,
                                isFavorite = detail != null && IsFavorite(vm)(detail.series),
                                onBack = BackFromSeriesDetail(vm),
                                onFavorite = { detail?.let { ToggleFavoriteRef(vm)(it.series) } },
                                onPlayEpisode = PlayEpisode(vm),
                                progressForEpisode = EpisodeProgress(vm)
                            )
                        }
                        // Results come from vm.searchResults() on each recomposition, and picks go
                        // through openEntry, so movies land on their detail screen.
                        AppScreen.SEARCH -> SearchScreen(
                            query = vm.searchQuery,
                            results = vm.searchResults(),
                            onQuery = UpdateSearchQuery(vm),
                            onEntry = openEntry
                        )
                        // The favourites guide is LIVE with the Favorites category; this lists every
                        // marked channel, movie and series.
                        AppScreen.FAVORITES -> FavoritesScreen(vm.favoritesFromLoaded(), openEntry)
                        // Profile actions are method references straight into the view model; back
                        // always returns Home.
                        AppScreen.PROFILES -> ProfilesScreen(
                            profiles = vm.profiles,
                            activeProfile = vm.activeProfile,
                            onSelect = vm::selectProfile,
                            onCreate = vm::createProfile,
                            onRename = vm::renameProfile,
                            onDelete = vm::deleteProfile,
                            onBack = { vm.navigate(AppScreen.HOME) }
                        )
                        // The managed live surface is composed before PlayerScreen in the same
                        // Box, so PlayerScreen's content is drawn above the video.
                        AppScreen.PLAYER -> {
                            // May be null. A null item skips the live surface, and PlayerScreen
                            // receives null.
                            val item = vm.playingItem
                            // Non-null only for a LIVE item; VOD items skip the externally managed
                            // surface.
                            val liveItem = item?.takeIf { it.type == ContentType.LIVE }
                            // Live plays on the shared live player through the managed session,
                            // which moves on to the next URL candidate when one fails.
                            if (liveItem != null) VideoSurface(
                                vm.playingUrl,
                                Modifier.fillMaxSize(),
                                controller = false,
                                bufferPreset = settings.bufferPreset,
                                externalPlayer = livePlayer,
                                managedLive = true,
                                liveCandidates = vm.playingUrlCandidates,
                                diagnosticChannelKey = liveItem.id,
                                diagnosticChannelName = liveItem.name,
                                preferSurfaceView = true
                            )
                            // videoSurfaceOwnedExternally is true exactly when the live surface
                            // above was drawn. Playback progress is reported through
                            // recordPlaybackProgress for the item captured here, and
                            // launchedFromSports is true only when the previous screen was SPORTS.
                            PlayerScreen(
                                item = item,
                                url = vm.playingUrl,
                                urlCandidates = vm.playingUrlCandidates,
                                bufferPreset = settings.bufferPreset,
                                livePlayer = livePlayer,
                                vodPlayer = vodPlayer,
                                initialPositionMs = vm.playbackPosition(item),
                                videoSurfaceOwnedExternally = liveItem != null,
                                remoteShortcutsEnabled = settings.remoteShortcutsEnabled,
                                showFullscreenClock = settings.showFullscreenClock,
                                fullscreenClockSize = settings.fullscreenClockSize,
                                fullscreenClockPosition = settings.fullscreenClockPosition,
                                liveChannels = vm.catalogForDisplay(ContentType.LIVE),
                                liveCategories = vm.liveGuideCategories(),
                                recentChannels = vm.recentLiveChannels,
                                selectedLiveCategory = vm.selectedCategories[ContentType.LIVE],
                                epgByChannel = vm.epgByChannel,
                                isFavorite = item != null && vm.isFavorite(item),
                                accountHint = vm.credentials?.username.orEmpty(),
                                profileName = vm.activeProfile.name,
                                launchedFromSports = vm.previousScreen == AppScreen.SPORTS,
                                onBack = vm::backFromPlayer,
                                onOpenGuide = vm::openGuideForPlayingChannel,
                                onOpenSearch = { vm.navigate(AppScreen.SEARCH) },
                                onOpenSettings = { vm.navigate(AppScreen.SETTINGS) },
                                onPreviousChannel = vm::tunePreviousLive,
                                onChannelUp = { vm.tuneAdjacentLive(-1) },
                                onChannelDown = { vm.tuneAdjacentLive(1) },
                                onTuneChannel = vm::tuneLiveFromPlayer,
                                onSelectCategory = { vm.loadCategory(ContentType.LIVE, it) },
                                onToggleFavorite = { item?.let(ToggleFavoriteRef(vm)) },
                                onRemoveFromHistory = vm::removeCurrentLiveFromHistory,
                                onPlaybackProgress = { position, duration, ended -> vm.recordPlaybackProgress(item, position, duration, ended) }
                            )
                        }
                        // playingChannel passes the playing item only when it is LIVE, so a movie
                        // or episode in progress shows no playing channel in the guide. The
                        // guide's hide, sort and manual-order actions all call back into the view
                        // model.
                        AppScreen.LIVE -> LiveScreen(
                            categories = vm.liveGuideCategories(),
                            selectedCategory = vm.selectedCategories[ContentType.LIVE],
                            channels = vm.catalogForDisplay(ContentType.LIVE),
                            selectedChannel = vm.selectedChannel,
                            epgByChannel = vm.epgByChannel,
                            settings = settings,
                            onCategory = { vm.loadCategory(ContentType.LIVE, it) },
                            onSelectChannel = SelectChannel(vm),
                            onUpdatePlaylist = UpdatePlaylistManually(vm),
                            onPlay = { vm.play(it) },
                            onEnsureEpg = EnsureEpg(vm),
                            isFavorite = IsFavorite(vm),
                            onToggleFavorite = ToggleFavorite(vm),
                            onOpenLastChannel = OpenLastChannelInGuide(vm),
                            onToggleHidden = ToggleLiveChannelHiddenInGuide(vm),
                            onRefreshGuide = RefreshTvGuideFromHome(vm),
                            onGuideBusy = SetGuideInteractionBusy(vm),
                            previewUrl = PreviewUrlRef(vm),
                            previewCandidates = vm::livePreviewUrlCandidates,
                            channelsForCategory = LiveChannelsForCategoryRef(vm),
                            playlistStatus = vm.playlistRefreshStatus,
                            guideSortFor = vm::guideSortForCategory,
                            onGuideSort = vm::setGuideSortForCategory,
                            favoritesGuide = vm.isFavoritesGuideSelected(),
                            anchorChannelId = vm.guideOpenAnchorChannelId,
                            onNavigate = NavigateRef(vm),
                            manualOrder = vm::manualGuideOrder,
                            onSaveManualOrder = vm::saveManualGuideOrder,
                            onSettings = UpdateSettingsFromGuide(vm),
                            playingChannel = vm.playingItem?.takeIf { it.type == ContentType.LIVE }
                        )
                        // Refresh is forced and limited to vm.selectedSportsLeague, read when the
                        // button is pressed rather than when the screen is composed.
                        AppScreen.SPORTS -> SportsScreen(
                            events = vm.sportsEvents(),
                            summaries = vm.sportsLeagueSummaries(),
                            selectedLeague = vm.selectedSportsLeague,
                            preparing = vm.sportsPreparing,
                            loadingStage = vm.sportsLoadingStage,
                            scanning = vm.sportsScanning,
                            scanCompleted = vm.sportsScanCompleted,
                            scanTotal = vm.sportsScanTotal,
                            readyNoticePending = vm.sportsReadyNoticePending,
                            readyNoticeToken = vm.sportsReadyNoticeToken,
                            onSelectLeague = SelectSportsLeagueRef(vm),
                            onPlayChannel = PlaySportsChannelRef(vm),
                            onRefresh = { vm.refreshSports(force = true, league = vm.selectedSportsLeague) },
                            onConsumeReadyNotice = ConsumeSportsReadyNoticeRef(vm)
                        )
                        // Categories, channel lookup and preview URLs are the same sources the
                        // live guide uses. Setting a slot and exiting go through wrapper objects.
                        AppScreen.MULTIVIEW -> MultiViewScreen(
                            slots = vm.multiViewSlots,
                            categories = vm.liveGuideCategories(),
                            channelsForCategory = LiveChannelsForCategoryRef(vm),
                            previewUrl = PreviewUrlRef(vm),
                            bufferPreset = settings.bufferPreset,
                            onSetSlot = SetMultiViewSlotRef(vm),
                            onExit = ExitMultiViewRef(vm)
                        )
                        // categories and hiddenCategoryIds are maps with one key per type in
                        // organised: LIVE, MOVIE and SERIES. Without a session a default
                        // SessionInfo() is shown. updateStatus prefers updateError, then
                        // updateStatus, then an empty string.
                        AppScreen.SETTINGS -> SettingsScreen(
                            sessionInfo = vm.session ?: SessionInfo(),
                            settings = settings,
                            onSettings = UpdateSettingsFromSettingsScreen(vm),
                            playlistStatus = vm.playlistRefreshStatus,
                            onUpdatePlaylist = UpdatePlaylistManuallyRef(vm),
                            updateStatus = vm.updateError ?: vm.updateStatus.orEmpty(),
                            onCheckForUpdates = { vm.checkForUpdates() },
                            supportReportContext = SupportReportContext(accountHint = vm.credentials?.username.orEmpty(), profile = vm.activeProfile.name),
                            categories = organised.associateWith { vm.categoryManagementList(it) },
                            hiddenCategoryIds = organised.associateWith { vm.hiddenCategoryIds(it) },
                            hiddenChannels = vm.hiddenLiveChannels(),
                            onMoveCategory = MoveCategory(vm),
                            onToggleCategoryHidden = ToggleCategoryHidden(vm),
                            onUnhideLiveChannel = ToggleLiveChannelHiddenInSettings(vm),
                            onLogout = Logout(vm)
                        )
                    }
                }
            }
        }
        // Composed after the content in the outer Box, so it sits above whichever screen is shown
        // and receives vm.loading there.
        BusyOverlay(vm.loading)
        // Composed only while availableUpdate is non-null. Because it comes last, it sits above
        // the busy overlay. Its actions (update, later, resume) all call view model methods.
        vm.availableUpdate?.let { update ->
            UpdateOverlay(
                update = update,
                downloading = vm.updateDownloading,
                progress = vm.updateProgress,
                status = vm.updateStatus,
                error = vm.updateError,
                onUpdate = vm::beginUpdate,
                onLater = vm::dismissUpdate,
                onResume = vm::onAppResumed
            )
        }
    }
}
