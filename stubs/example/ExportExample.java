package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.af.easyexcelutils.EasyExcelExportUtil;
import com.af.plugins.timeoutReturn.TimeCache;
import com.aote.rs.SqlService;
import com.aote.sql.SqlServer;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Plays the host application's part: builds a Spring context with the export bean and the
 * stand-ins, exports the request in args[0] with the header flag in args[1] (1 plain, else
 * grouped) and prints what TimeCache holds for the request's uuid.
 */
public class ExportExample {
    public static void main(String[] args) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                EasyExcelExportUtil.class, TimeCache.class, SqlServer.class, SqlService.class)) {
            context.getBean(EasyExcelExportUtil.class).analysisData(data, Integer.valueOf(args[1]));
            String uuid = new JSONObject(data).getJSONObject("data").getJSONObject("body").getString("uuid");
            System.out.println(context.getBean(TimeCache.class).getCache(uuid));
        }
    }
}
