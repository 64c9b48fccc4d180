/*
 * Holds the Korean messages for the shared keys, selected by ResourceBundle.getBundle through the
 * _ko suffix, and any key missing here falls back to the base bundle.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

/**
 * The Korean ResourceBundle for Ipm Base English environment.
 */
public class ServerStrings_ko extends ListResourceBundle implements ServerStringKeys
{
    @Override
    protected Object[][] getContents(){
        return contents;
    }

    /**
     * Placing {0} at the start of most Korean rows works, since formatting substitutes the
     * argument by its index wherever the slot sits.
     */
    private static final Object[][] contents = {
        { LIFECYCLE_POLICY_DESCRIPTION, "{0} 애플리케이션에 대한 수명 주기 정책" },
        { INPUT_COLUMN, "열 {0}" },
        { DELETING_EXPIRED_HOLD_FOLDER, "만료된 이미지 보관 폴더 {0}을(를) 삭제하는 중" },
        { APPLICATION_CREATED, "{0} 애플리케이션이 생성됨" },
        { APPLICATION_MODIFIED, "{0} 애플리케이션이 수정됨" },
        { INPUT_CREATED, "{0} 입력이 생성됨" },
        { INPUT_MODIFIED, "{0} 입력이 수정됨" },
        { SEARCH_CREATED, "{0} 검색이 생성됨" },
        { SEARCH_MODIFIED, "{0} 검색이 수정됨" },
        { CONNECTION_CREATED, "{0} 접속이 생성됨" },
        { CONNECTION_MODIFIED, "{0} 접속이 수정됨 " },
        { CONNECTION_EXISTS, "접속이 존재합니다." },
    };
}
