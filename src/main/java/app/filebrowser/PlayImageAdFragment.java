package app.filebrowser;

/**
 * 幻灯片中，广告页面
 */
public class PlayImageAdFragment extends AdPageFragment {
}
