package tv.seldevo.nativeplayer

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
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.BackFromDetailFirst
import tv.seldevo.nativeplayer.ui.BackFromDetailSecond
import tv.seldevo.nativeplayer.ui.EpisodeProgress
import tv.seldevo.nativeplayer.ui.IsFavorite
import tv.seldevo.nativeplayer.ui.NavigateRef
import tv.seldevo.nativeplayer.ui.PlayContinueWatchingRef
import tv.seldevo.nativeplayer.ui.PlayEpisode
import tv.seldevo.nativeplayer.ui.RemoveFromContinueWatching
import tv.seldevo.nativeplayer.ui.SeldeVoAppRailKeyHandler
import tv.seldevo.nativeplayer.ui.ToggleFavoriteRef
import tv.seldevo.nativeplayer.ui.UpdatePlaylistManuallyRef
import tv.seldevo.nativeplayer.ui.UpdatePlaylistManuallyRefTwo
import tv.seldevo.nativeplayer.ui.UpdateSearchQuery
import tv.seldevo.nativeplayer.ui.components.BusyOverlay
import tv.seldevo.nativeplayer.ui.components.LuxBackground
import tv.seldevo.nativeplayer.ui.components.LuxNavItem
import tv.seldevo.nativeplayer.ui.components.UpdateOverlay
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
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxPanel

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
    when {
        vm.credentials == null -> LoginScreen(vm.error, vm.loading, vm::login)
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

@Composable
private fun SeldeVoShell(vm: SeldeVoViewModel) {
    val screen = vm.currentScreen
    val settings = vm.settings
    // One live and one VOD player for the whole session, so the guide preview and the fullscreen
    // player hand the same stream over without a restart.
    val livePlayer = rememberSeldeVoPlayer(settings.bufferPreset)
    val vodPlayer = rememberSeldeVoPlayer(settings.bufferPreset, vodOptimized = true)
    val railVisible = remember { mutableStateOf(false) }
    val railEligible = screen != AppScreen.PLAYER && screen != AppScreen.MULTIVIEW
    val focusManager = LocalFocusManager.current
    val openEntry: (MediaEntry) -> Unit = { if (it.type == ContentType.MOVIE) vm.openMovie(it) else vm.play(it) }

    // Registered before the screens, so a screen's own back handling comes first.
    BackHandler(enabled = screen != AppScreen.HOME && screen != AppScreen.PLAYER && screen != AppScreen.PROFILES) {
        when (screen) {
            AppScreen.MOVIE_DETAIL, AppScreen.SERIES_DETAIL -> vm.backFromDetail()
            AppScreen.MULTIVIEW -> vm.exitMultiView()
            else -> vm.navigate(AppScreen.HOME)
        }
    }

    Box(Modifier.fillMaxSize()) {
        LuxBackground {
            Row(Modifier.fillMaxSize().onKeyEvent(SeldeVoAppRailKeyHandler(railEligible, vm, focusManager, railVisible))) {
                if (railEligible && railVisible.value) {
                    Column(
                        Modifier.width(210.dp).fillMaxHeight().background(LuxPanel).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text("SELDEVO", Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = LuxGold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.2.sp)
                        railScreens.forEach { (target, label) ->
                            LuxNavItem(label, active = target == screen, requestFocus = target == screen) {
                                railVisible.value = false
                                vm.navigate(target)
                            }
                        }
                    }
                }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    when (screen) {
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
                        AppScreen.SERIES -> CatalogScreen(
                            title = "Series",
                            eyebrow = "SERIES",
                            categories = vm.visibleCategories(ContentType.SERIES),
                            selectedCategory = vm.selectedCategories[ContentType.SERIES],
                            entries = vm.catalogForDisplay(ContentType.SERIES),
                            searchEntries = vm.catalogForSearch(ContentType.SERIES),
                            refreshStatus = vm.playlistRefreshStatus,
                            onRefresh = UpdatePlaylistManuallyRefTwo(vm),
                            onCategory = { vm.loadCategory(ContentType.SERIES, it) },
                            onEntry = { vm.openSeries(it) }
                        )
                        AppScreen.MOVIE_DETAIL -> {
                            val detail = vm.selectedMovieDetail
                            MovieDetailScreen(
                                detail = detail,
                                isFavorite = detail != null && IsFavorite(vm)(detail.movie),
                                resumePositionMs = vm.playbackPosition(detail?.movie),
                                onBack = BackFromDetailFirst(vm),
                                onFavorite = { detail?.let { ToggleFavoriteRef(vm)(it.movie) } },
                                onPlay = { detail?.let { vm.play(it.movie, AppScreen.MOVIE_DETAIL) } }
                            )
                        }
                        AppScreen.SERIES_DETAIL -> {
                            val detail = vm.selectedSeriesDetail
                            SeriesDetailScreen(
                                detail = detail,
                                isFavorite = detail != null && IsFavorite(vm)(detail.series),
                                onBack = BackFromDetailSecond(vm),
                                onFavorite = { detail?.let { ToggleFavoriteRef(vm)(it.series) } },
                                onPlayEpisode = PlayEpisode(vm),
                                progressForEpisode = EpisodeProgress(vm)
                            )
                        }
                        AppScreen.SEARCH -> SearchScreen(
                            query = vm.searchQuery,
                            results = vm.searchResults(),
                            onQuery = UpdateSearchQuery(vm),
                            onEntry = openEntry
                        )
                        // The favourites guide of LiveScreen (a later issue) takes this place once it
                        // comes in; until then the favourites grid shows.
                        AppScreen.FAVORITES -> FavoritesScreen(vm.favoritesFromLoaded(), openEntry)
                        AppScreen.PROFILES -> ProfilesScreen(
                            profiles = vm.profiles,
                            activeProfile = vm.activeProfile,
                            onSelect = vm::selectProfile,
                            onCreate = vm::createProfile,
                            onRename = vm::renameProfile,
                            onDelete = vm::deleteProfile,
                            onBack = { vm.navigate(AppScreen.HOME) }
                        )
                        AppScreen.PLAYER -> {
                            val item = vm.playingItem
                            PlayerScreen(
                                item = item,
                                url = vm.playingUrl,
                                urlCandidates = vm.playingUrlCandidates,
                                bufferPreset = settings.bufferPreset,
                                livePlayer = livePlayer,
                                vodPlayer = vodPlayer,
                                initialPositionMs = vm.playbackPosition(item),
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
                        // LIVE (LiveScreen), SPORTS (SportsScreen), SETTINGS (SettingsScreen) and
                        // MULTIVIEW come with later issues and are routed here as they come in.
                        AppScreen.LIVE, AppScreen.SPORTS, AppScreen.SETTINGS, AppScreen.MULTIVIEW -> Unit
                    }
                }
            }
        }
        BusyOverlay(vm.loading)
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
