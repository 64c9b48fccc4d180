/*
 * Holds the Japanese messages for the shared keys, selected by ResourceBundle.getBundle through
 * the _ja suffix for Japanese locales.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * The Japanese ResourceBundle for Ipm Base English environment.
 */
public class ServerStrings_ja extends ListResourceBundle implements ServerStringKeys
{
    @Override
    protected Object[][] getContents(){
        return contents;
    }

    /**
     * Java string literals hold these characters directly without escapes, but the source must be
     * compiled with the encoding it was saved in to keep them intact.
     */
    private static final Object[][] contents = {
        { LIFECYCLE_POLICY_DESCRIPTION, "アプリケーション{0}のライフサイクル・ポリシー" },
        { INPUT_COLUMN, "列{0}" },
        { DELETING_EXPIRED_HOLD_FOLDER, "失効済イメージ保持フォルダ{0}を削除しています" },
        { APPLICATION_CREATED, "アプリケーション{0}が作成されました" },
        { APPLICATION_MODIFIED, "アプリケーション{0}が変更されました" },
        { INPUT_CREATED, "入力{0}が作成されました" },
        { INPUT_MODIFIED, "入力{0}が変更されました" },
        { SEARCH_CREATED, "検索{0}が作成されました" },
        { SEARCH_MODIFIED, "検索{0}が変更されました" },
        { CONNECTION_CREATED, "接続{0}が作成されました" },
        { CONNECTION_MODIFIED, "接続{0}が変更されました " },
        { CONNECTION_EXISTS, "接続はすでに存在します" },
    };
}
