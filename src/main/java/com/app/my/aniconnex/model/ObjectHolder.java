/*
 * Process-wide holder, created on first use, that passes state between screens. It keeps the
 * currently selected anime, music, thread and episode, the logged-in user and a searched user,
 * several UI flags, and cached per-user collections. Screens write a selection before opening
 * another screen, which then reads it back from the same instance. emptyInstance discards
 * everything, and the next getInstance call builds a fresh holder.
 */
package com.app.my.aniconnex.model;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;

import java.util.ArrayList;
import java.util.List;

public class ObjectHolder {
    /**
     * Null until the first getInstance call and again after emptyInstance.
     */
    private static ObjectHolder instance = null;

    private Anime anime;
    private Music music;
    private Thread thread;
    private Episode episode;
    private String URL;
    private BackendlessUser user;
    private boolean isMusicCollectionPage;
    private boolean playCollectionMusic;
    private String friendName;
    private String reportContent;

    private boolean createdThread;
    private boolean loadAds;

    private BackendlessUser searchUser;

    private List<Anime> userCollection;
    private List<Music> userMusicCollection;
    private List<Thread> userThreadCollection;

    /**
     * Starts as an empty list in the constructor; its getter returns this same list, so callers
     * that add to it change the shared state.
     */
    private List<SetupFragmentData> setupFragmentDataList;

    /**
     * Lists start empty rather than null. createdThread starts false and loadAds starts true.
     */
    private ObjectHolder() {
        userCollection = new ArrayList<Anime>();
        userMusicCollection = new ArrayList<Music>();
        userThreadCollection = new ArrayList<Thread>();

        setupFragmentDataList = new ArrayList<SetupFragmentData>();

        // The current Backendless user is read only here, at construction. After a login or logout
        // the value stays stale unless setUser is called or emptyInstance is used so that a new
        // instance is built.
        user =  Backendless.UserService.CurrentUser();

        createdThread = false;

        loadAds = true;

    }

    public static ObjectHolder getInstance() {
        if (instance == null) {
            instance = new ObjectHolder();
        }
        return instance;
    }

    /**
     * Drops the reference only; anything still holding the old instance keeps its data.
     */
    public static void emptyInstance(){
        if(instance != null){
            instance = null;
        }

    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public boolean isLoadAds() {
        return loadAds;
    }

    public void setLoadAds(boolean loadAds) {
        this.loadAds = loadAds;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public boolean isCreatedThread() {
        return createdThread;
    }

    public void setCreatedThread(boolean createdThread) {
        this.createdThread = createdThread;
    }

    /**
     * setIsMusicCollectionPage and setIsMusicCollection both write the same field.
     */
    public void setIsMusicCollectionPage(boolean musicCollectionPage) {
        isMusicCollectionPage = musicCollectionPage;
    }

    public boolean isMusicCollectionPage() {
        return isMusicCollectionPage;
    }

    public void setIsMusicCollection(boolean musicCollectionPage) {
        isMusicCollectionPage = musicCollectionPage;
    }

    public boolean isPlayCollectionMusic() {
        return playCollectionMusic;
    }

    public void setPlayCollectionMusic(boolean playCollectionMusic) {
        this.playCollectionMusic = playCollectionMusic;
    }

    public BackendlessUser getSearchUser() {
        return searchUser;
    }

    public void setSearchUser(BackendlessUser searchUser) {
        this.searchUser = searchUser;
    }

    public List<SetupFragmentData> getSetupFragmentDataList() {
        return setupFragmentDataList;
    }

    public void setSetupFragmentDataList(List<SetupFragmentData> setupFragmentDataList) {
        this.setupFragmentDataList = setupFragmentDataList;
    }

    public List<Thread> getUserThreadCollection() {
        return userThreadCollection;
    }

    public void setUserThreadCollection(List<Thread> userThreadCollection) {
        this.userThreadCollection = userThreadCollection;
    }

    public List<Music> getUserMusicCollection() {
        return userMusicCollection;
    }

    public void setUserMusicCollection(List<Music> userMusicCollection) {
        this.userMusicCollection = userMusicCollection;
    }

    public Music getMusic() {
        return music;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public void setMusic(Music music) {
        this.music = music;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }


    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    /**
     * Returns the live list rather than a copy. A setter may replace it with any list, including
     * null.
     */
    public List<Anime> getUserCollection() {
        return userCollection;
    }

    public void setUserCollection(List<Anime> userCollection) {
        this.userCollection = userCollection;
    }


    public BackendlessUser getUser() {
        return user;
    }

    public void setUser(BackendlessUser user) {
        this.user = user;
    }

    public Anime getAnime() {
        return anime;
    }

    public void setAnime(Anime anime) {
        this.anime = anime;
    }
}
